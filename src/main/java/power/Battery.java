/*
 * Reads the battery charge on demand from the sticky ACTION_BATTERY_CHANGED broadcast, so no
 * receiver stays registered between calls.
 */
package power;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * 电池: the battery charge, read from the platform's last battery status broadcast.
 */
public class Battery {

    private final Context context;

    public Battery(Context context) {
        this.context = context;
    }

    /** Charge in percent, or -1 when the platform has not reported one. */
    public int getLevel() {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent, or null if there is none.
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division scales the raw level to percent, e.g. level 45 of scale 50 gives 90; a
        // missing level or a scale of zero or less gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    @Override
    public String toString() {
        // Each call reads the level afresh from the platform.
        return "Battery{level=" + getLevel() + "%}";
    }
}
