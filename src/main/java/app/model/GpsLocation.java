/*
 * Fills a location fix and its address fields from an Intent's string extras in fillFromIntent.
 * The values are kept in private fields that have setters and a few getters, and toString prints
 * every field for logging. Three of the fields are integer codes parsed from text, and that
 * parsing is the only step in the fill that can fail.
 */
package app.model;

import android.content.Intent;

public class GpsLocation {
	private String latitude;
	private String longitude;
	private String locationType;
	private String time;
	private String radius;
	private int errorCode;
	private int countryCode;
	private String country;
	private String province;
	private int cityCode;
	private String city;
	private String district;
	private String street;
	private String addr;
	private String addrDescribe;
	private String poi;
	private String describe;
	private String msg;

	public String getAddr() {
		return addr;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getStreet() {
		return street;
	}

	/**
	 * Fields are assigned in source order, and the try block stops at the first exception. A
	 * failure therefore leaves every later field holding whatever it held before the call.
	 */
	public void fillFromIntent(Intent intent) {
		try {
			// addr and Country are read here but assigned only after the code parsing, so a parse
			// failure drops them too.
			String addrText = intent.getStringExtra("addr");
			this.setLocationType(intent.getStringExtra("locationType"));
			String countryText = intent.getStringExtra("Country");
			this.setLatitude(intent.getStringExtra("latitude"));
			// Longitude is read under the key lontitude, and the sender has to use that exact key.
			this.setLongitude(intent.getStringExtra("lontitude"));
			this.setTime(intent.getStringExtra("time"));
			this.setRadius(intent.getStringExtra("radius"));
			this.setMsg(intent.getStringExtra("msg"));
			String errorCodeText = intent.getStringExtra("errorCode");
			// A missing extra becomes 9999 before parsing, and text that is not an integer throws
			// NumberFormatException. Example: errorCode "abc" leaves locationType, latitude,
			// longitude, time, radius and msg set. errorCode, countryCode, country, city, addr and
			// the rest keep their old values.
			this.setErrorCode(Integer.parseInt(errorCodeText == null ? "9999" : errorCodeText));
			String countryCodeText = intent.getStringExtra("countryCode");
			this.setCountryCode(Integer.parseInt(countryCodeText == null ? "9999" : countryCodeText));
			this.setCountry(countryText);
			String cityCodeText = intent.getStringExtra("citycode");
			// citycode is lower case while neighbouring keys such as District and Street start
			// upper case; each key has to match the sender's case.
			this.setCityCode(Integer.parseInt(cityCodeText == null ? "9999" : cityCodeText));
			this.setCity(intent.getStringExtra("city"));
			this.setDistrict(intent.getStringExtra("District"));
			this.setStreet(intent.getStringExtra("Street"));
			this.setAddr(addrText);
			this.setProvince(intent.getStringExtra("Province"));
			// Describe fills addrDescribe and describe fills describe. The two keys differ only in
			// case and go to separate fields.
			this.setAddrDescribe(intent.getStringExtra("Describe"));
			this.setPoi(intent.getStringExtra("Poi"));
			this.setDescribe(intent.getStringExtra("describe"));
		} catch (Exception e) {
			// Only prints the stack trace, so the caller gets no signal that the fill stopped
			// partway.
			e.printStackTrace();
		}
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void setAddrDescribe(String addrDescribe) {
		this.addrDescribe = addrDescribe;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCityCode(int cityCode) {
		this.cityCode = cityCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setPoi(String poi) {
		this.poi = poi;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// String concatenation renders unset fields as null, so printing never throws on a partly
		// filled object.
		return "GpsSource [latitude=" + latitude + ", lontitude=" + longitude
				+ ",locationType=" + locationType + ", time=" + time + ", radius=" + radius
				+ ", errorCodes=" + errorCode + ", CountryCode=" + countryCode + ", Country="
				+ country + ", province=" + province + ", CityCode=" + cityCode + ", city=" + city
				+ ", District=" + district + ", Street=" + street + ", addr=" + addr
				+ ", addrDescribe=" + addrDescribe + ", Poi=" + poi + ", describe=" + describe
				+ ", msg=" + msg + "]";
	}
}
