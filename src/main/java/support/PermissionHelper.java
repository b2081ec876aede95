/*
 * Requests at runtime, in one request with code 1, every permission from the app's manifest that
 * the platform rates dangerous and that is not yet granted. The answer arrives at the activity's
 * onRequestPermissionsResult. Below Android 6.0 the method does nothing, because there permissions
 * are granted at install time.
 */
package support;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * 运行时申请清单中声明的危险权限.
 */
public final class PermissionHelper {

    private static final int REQUEST_CODE = 1;

    private PermissionHelper() {
    }

    public static void checkForPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PackageManager pm = activity.getPackageManager();
        List<String> missing = new ArrayList<>();
        String[] requested;
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest lists none; the empty array then
            // makes the loop below run zero times.
            requested = info.requestedPermissions != null ? info.requestedPermissions : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        for (String permission : requested) {
            try {
                // The mask drops the flag bits so only the base protection level is compared, e.g.
                // a dangerous level with extra flags still matches.
                if ((pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                        && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A permission name the platform does not know is logged and skipped, and the scan
                // goes on with the next one.
                Logger.debug(PermissionHelper.class, "unknown permission " + permission);
            }
        }
        // When everything is already granted, no request is made, so no dialog appears.
        if (!missing.isEmpty()) {
            Logger.info(PermissionHelper.class, "request permissions " + missing);
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
