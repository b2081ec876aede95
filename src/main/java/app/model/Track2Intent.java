/*
 * Adds card and track-string extras on top of TrackDataIntent, so one Intent can carry the
 * hasTrack and tracks arrays as well as these values.
 */
package app.model;

import android.content.Intent;

public class Track2Intent extends TrackDataIntent {
	public Track2Intent(Intent intent) {
		super(intent);
	}

	public void setExpiredDate(String expiredDate) {
		this.intent.putExtra("expiredDate", expiredDate);
	}

	public void setMaskedPan(String maskedPan) {
		this.intent.putExtra("maskedPAN", maskedPan);
	}

	/**
	 * Written under lower-case pan, a different key from the PAN used by CardResultIntent and
	 * CardInfoWriter.
	 */
	public void setPan(String pan) {
		this.intent.putExtra("pan", pan);
	}

	public void setServiceCode(String serviceCode) {
		this.intent.putExtra("serviceCode", serviceCode);
	}

	/**
	 * The track 2 and track 3 hex strings go under their own keys, separate from the tracks array
	 * the parent writes.
	 */
	public void setTrack2WithHexString(String track2String) {
		this.intent.putExtra("track2WithHexString", track2String);
	}

	public void setTrack3WithHexString(String track3String) {
		this.intent.putExtra("track3WithHexString", track3String);
	}
}
