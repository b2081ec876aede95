/*
 * Sorts scan-service broadcasts by action. A scan result's text goes to the callback given at
 * construction. Get-param and set-param feedback is only logged, and any other action is logged
 * and ignored.
 */
package app.scan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import common.ScanCallbacks;

public class ScanResultReceiver extends BroadcastReceiver {
    private ScanCallbacks.ScanCallback listener;
    public ScanResultReceiver(ScanCallbacks.ScanCallback callback) {
        this.listener = callback;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ScanResultBroadcastReceiver", intent.getAction());
        // Action strings must match the scan service's exactly; if the Scan_context extra is
        // missing, getStringExtra returns null and the callback receives it.
        if (intent.getAction().equals("com.android.scanservice.scancontext")) {
            String scanResult_string = intent
                    .getStringExtra("Scan_context");
            Log.e("ScanResultBroadcastReceiver", "SCAN_SUCCESS:"+scanResult_string);
            listener.onScanResult(scanResult_string);
        } else if (intent.getAction().equals(
                "com.android.scanservice.get_param_feedback")) {
            String token = intent.getStringExtra("string_token");
            Log.e("ScanResultBroadcastReceiver", "STRING_TOKEN:"+token);
        } else if (intent.getAction().equals(
                "com.android.scanservice.set_param_feedback")) {
            // -1 marks a feedback broadcast that has no set_param_result extra.
            int set_result = intent.getIntExtra("set_param_result", -1);
            Log.e("ScanResultBroadcastReceiver", "SET_PARAM_FEEDBACK:"+set_result);
        }
    }
}
