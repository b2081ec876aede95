package com.mdm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the GPS service app (package com.mdm.location). On "bd.start.location" it answers
 * with a "bd.request.location" broadcast whose extras are the fix: every system property
 * "gps.KEY" becomes the string extra KEY (e.g. gps.latitude, gps.lontitude, gps.city, gps.errorCode),
 * plus the requested "locationType" and, unless set, the current "time". Without "isOnceLocation"
 * and with an "interval" above 0 it answers again every interval ms until "bd.stop.location".
 */
public class LocationReceiver extends BroadcastReceiver {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Registers a new service receiver on the context, as the installed app would be. */
    public static LocationReceiver register(Context context) {
        IntentFilter filter = new IntentFilter("bd.start.location");
        filter.addAction("bd.stop.location");
        LocationReceiver receiver = new LocationReceiver();
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handler.removeCallbacksAndMessages(null);
        if (!"bd.start.location".equals(intent.getAction())) {
            return;
        }
        final Context app = context.getApplicationContext();
        final String provider = intent.getStringExtra("locationType");
        final int interval = intent.getIntExtra("interval", 0);
        final boolean once = intent.getBooleanExtra("isOnceLocation", false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(fix(provider));
                if (!once && interval > 0) {
                    handler.postDelayed(this, interval);
                }
            }
        });
    }

    private static Intent fix(String provider) {
        Intent fix = new Intent("bd.request.location");
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("gps.")) {
                fix.putExtra(key.substring(4), System.getProperty(key));
            }
        }
        if (provider != null) {
            fix.putExtra("locationType", provider);
        }
        if (!fix.hasExtra("time")) {
            fix.putExtra("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        }
        return fix;
    }
}
