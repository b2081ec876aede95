package app.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.j_2;
import io.flutter.embedding.android.ExclusiveAppComponent;

public interface ActivityAwareHandler {
    void onUserLeaveHint();


    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle bundle);

    void onRestoreInstanceState(Bundle bundle);


    /**
     * The binding and lifecycle come in as the types ExclusiveAppComponent and j_2, with Activity as the binding's
     * type argument.
     */
    void onAttachedToActivity(ExclusiveAppComponent<Activity> activityPluginBinding, j_2 lifecycle);

    void onDetachedFromActivity();

    void onDetachedFromActivityForConfigChanges();

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
