/*
 * Bridges the Flutter Dart side to the device's scanner, GPS and printer. A method channel routes
 * named calls to scanner broadcasts, a GPS lookup or receipt printing. An event channel forwards
 * scan-service broadcasts to Dart through a receiver that exists only while Dart listens. The
 * scanning flag carries the button state between toggleScan and onStop. The printer class is
 * chosen by device manufacturer, and permissions and ServiceManager are set up in onCreate only on
 * "basewin" devices.
 */
package ar.com.landevan.gdi;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import callback.LocationCallback;

import app.device.ServiceManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import app.model.GpsLocation;

import app.printer.ReceiptPrinter;
import app.printer.TicketPrinter;

import support.PermissionHelper;
import app.scan.receiver.ScanResultReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {

	private IntentFilter filter;
	/**
	 * Non-null only between onListen and onCancel, which lets onDestroy tell whether a receiver is
	 * still registered.
	 */
	private BroadcastReceiver receiver;

	/**
	 * False means the next toggleScan sends button down and flips this to true.
	 */
	private boolean scanning = false;

	private PrintCallback printCallback;

	public MainActivity() {
		// One listener, built with this activity as its context, is handed to every TicketPrinter.
		printCallback = new PrintCallback(this);
	}

	/**
	 * Starts the location requests and returns. The main callback's onLocation answers result with
	 * the fix; its onError, or a GPS service that cannot be reached, answers it with the error.
	 */
	private void fetchGpsLocation(final MethodChannel.Result result) {
		// A one-element array, so the anonymous callback can set a flag that the enclosing method
		// reads after requestLocation returns.
		final boolean[] getPositionFailed = new boolean[1];

		// Callback for the second provider's requests; the shown code starts those requests but
		// never reads their answers.
		final LocationCallback emptyLocationCallback = new LocationCallback() {
			@Override
			public void onLocation(GpsLocation location) {
				/*
				 * Intentionally left empty
				 * */
			}

			@Override
			public void onError(String error) {
				/*
				 * Intentionally left empty
				 * */
			}
		};

		LocationCallback locationCallback = new LocationCallback() {
			@Override
			//Receive GPS data object callback
			public void onLocation(GpsLocation location) {

				// get longitude and latitude
				Log.d("MainActivity", "GPS data:" + location);
				Map<String, Object> gpsData = new HashMap<String, Object>();
				try {
					Double lat = Double.valueOf(location.getLatitude());
					Double lon = Double.valueOf(location.getLongitude());

					// A fix fails when latitude is NaN or truncates to 0. For example, 0.7 gives
					// intValue 0 and fails, while -34.6 gives -34 and passes.
					getPositionFailed[0] = lat.isNaN() || lat.intValue() == 0;
					Log.d("MainActivity", "getPositionFailed[0]:" + getPositionFailed[0]);

					if (getPositionFailed[0]) {
						ServiceManager.getInstence().getGPS().requestLocation(emptyLocationCallback, "amap", 10000);
					}

					String streetNumber = "";

					// A failed fix still answers success, with 0.0 coordinates and empty strings,
					// so Dart must check the latitude itself.
					if (getPositionFailed[0]) {
						gpsData.put("latitude", 0.0);
						gpsData.put("longitude", 0.0);
						gpsData.put("city", "");
						gpsData.put("street", "");
						gpsData.put("address", "");
					} else {
						gpsData.put("latitude", location.getLatitude());
						gpsData.put("longitude", location.getLongitude());
						gpsData.put("city", location.getCity());
						gpsData.put("street", location.getStreet());
						gpsData.put("address", location.getAddr());

						String countryProvinceStreet = location.getCountry() + location.getProvince() + location.getStreet();
						// The street number is cut by length only, not by matching text. For
						// example, country "AR", province "BA" and street "Calle" give 9
						// characters, so the address "ARBACalle 123" yields " 123"; a null or
						// shorter address yields "".
						streetNumber = location.getAddr() != null && location.getAddr().length() > countryProvinceStreet.length() ? location.getAddr().substring(countryProvinceStreet.length()) : "";
					}
					gpsData.put("streetNumber", streetNumber);
				} catch (Exception e) {
					// If a getter throws, the map keeps whatever was put before the throw and is
					// still sent below.
					e.printStackTrace();
				}

				result.success(gpsData);

				try {
					// GPS is closed only after Dart has its answer; a failure to close is just
					// logged.
					ServiceManager.getInstence().getGPS().closeGPS();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(String error) {
				//Receive location error messages
				Log.d("MainActivity", " error info of getting GPS data :" + error);
				result.error("-1", "Error GPS", error);
			}
		};

		// Locate via Baidu; on an invalid position retry via AMAP
		try {
			ServiceManager.getInstence().getGPS().requestLocation(locationCallback, "baidu", 10000);
			// The flag is read as soon as requestLocation returns, so this retry runs only if
			// onLocation has already set it by then.
			if (getPositionFailed[0]) {
				Log.d("MainActivity", " Reintenta obtener ubicacion por AMAP ");
				ServiceManager.getInstence().getGPS().requestLocation(emptyLocationCallback, "amap", 5000);
				ServiceManager.getInstence().getGPS().requestLocation(locationCallback, "baidu", 10000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only exceptions thrown while starting the requests reach here.
			result.error("-1", "Error GPS", e.getMessage());
		}

	}


	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);

		EventChannel scanEvents = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ar.com.landevan.gdi.channel.event");
		scanEvents.setStreamHandler(new EventChannel.StreamHandler() {
			@Override
			public void onCancel(Object arguments) {
				Log.e("MainActivity", "onCancel: ");
				// Clearing the field after unregistering keeps onDestroy from unregistering it a
				// second time.
				unregisterReceiver(receiver);
				receiver = null;
			}

			@Override
			public void onListen(Object arguments, EventChannel.EventSink eventSink) {
				Log.e("MainActivity", "onListen: ");
				// Each onListen builds a new receiver whose output goes to eventSink.success.
				receiver = new ScanResultReceiver(eventSink::success);
				filter = new IntentFilter();
				filter.addAction("com.android.scanservice.get_param_feedback");
				filter.addAction("com.android.scanservice.scancontext");
				filter.addAction("com.android.scanservice.set_param_feedback");
				registerReceiver(receiver, filter);
			}
		});
		MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ar.com.landevan.gdi.channel.method");
		methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
			@Override
			public void onMethodCall(MethodCall call, MethodChannel.Result result) {
				Log.d("MainActivity", "onMethodCall: " + call.method);
				// getToken, scanOnOff and openScan only send a broadcast and fall through to
				// result.success(true); the other branches answer for themselves and return.
				if (call.method.equals("getToken")) {
					requestScanParams();
				} else if (call.method.equals("scanOnOff")) {
					toggleScan();
				} else if (call.method.equals("openScan")) {
					startScan();
				} else if (call.method.equals("gpsCoordinates")) {
					fetchGpsLocation(result);
					// Returns without answering because the GPS callbacks answer result later.
					return;
				} else if (call.method.equals("printReceipt")) {
					printReceipt(call.arguments(), result);
					return;
				} else {
					// Any other method name gets result.notImplemented().
					result.notImplemented();
					return;
				}
				result.success(true);
			}
		});
	}

	public void requestScanParams() {
		Intent intent = new Intent("com.android.scanservice.get_param_request");
		// The receiver registered in onListen listens for get_param_feedback, the feedback action
		// matching this request.
		intent.putExtra("package_name", this.getPackageName());
		sendBroadcast(intent);
	}

	public void startScan() {
		Intent intent = new Intent("com.android.scanservice.scan.on");
		sendBroadcast(intent);
	}

	public void printReceipt(Map<String, Object> args, MethodChannel.Result result) {
		// These casts run before the try, so a value of the wrong type throws out of this method
		// instead of reaching result.error.
		List<String> datos = (List<String>) args.get("datos");
		String leyendaQr = (String) args.get("leyendaQr");
		String urlQr = (String) args.get("urlQr");

		String urlLogo = (String) args.get("urlLogo");
		String titulo = (String) args.get("titulo");
		String subtitulo = (String) args.get("subtitulo");

		try {

			String manufacturer = android.os.Build.MANUFACTURER.toUpperCase();
			Log.d("MainActivity", "printReceipt: " + manufacturer);

			// Upper-casing makes the match case-insensitive; any other manufacturer prints nothing
			// but still gets success.
			switch (manufacturer) {
				case "BASEWIN":
					// Only TicketPrinter gets printCallback, so only it can raise the progress and
					// error toasts.
					TicketPrinter ticket = new TicketPrinter(printCallback, getAssets());
					ticket.printReceipt(urlLogo, titulo, subtitulo, datos, urlQr, leyendaQr);
					break;
				case "CASTLES":
					ReceiptPrinter receiptPrinter = new ReceiptPrinter(getAssets());
					receiptPrinter.printReceipt(urlLogo, titulo, subtitulo, datos, urlQr, leyendaQr);
					break;
			}

		} catch (Exception e) {
			result.error("-1", "Error impresi\u00f3n", e.getMessage());
			e.printStackTrace();
			return;
		}

		result.success(true);
	}

	public void toggleScan() {
		Log.e("MainActivity", "scanOnOff: " + scanning);

		// The intent is picked from the old state before the flip: the first call, from false,
		// sends button down and leaves scanning true.
		Intent intent = new Intent(scanning ? "com.android.scanservice.scan.button.up" : "com.android.scanservice.scan.button.down");
		scanning = !scanning;
		sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		String manufacturer = Build.MANUFACTURER;
		Log.i("MainActivity", "------------>>>>" + manufacturer);
		// ServiceManager is initialised only here, on "basewin" devices, and fetchGpsLocation gets
		// its GPS through it.
		if (manufacturer.equalsIgnoreCase("basewin")) {
			PermissionHelper.checkForPermissions(this);
			ServiceManager.getInstence().init(this);
		}

		// permitAll switches off every StrictMode thread check for work done on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	@Override
	protected void onStop() {
		Log.e("MainActivity", "onStop: ");
		// Sends button up and resets the flag, so the next toggleScan after returning starts with
		// button down.
		Intent intent = new Intent(scanning ? "com.android.scanservice.scan.button.up" : "com.android.scanservice.scan.button.up");
		scanning = false;
		sendBroadcast(intent);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The receiver of a stream that Dart has not cancelled.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
