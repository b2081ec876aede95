package app.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.android.ExclusiveAppComponent;

public interface ActivityAwareHandler {
    void onUserLeaveHint();


    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle bundle);

    void onRestoreInstanceState(Bundle bundle);


    /**
     * The binding and lifecycle come in as the types ExclusiveAppComponent and Lifecycle, with
     * Activity as the binding's type argument.
     */
    void onAttachedToActivity(ExclusiveAppComponent<Activity> activityPluginBinding, Lifecycle lifecycle);

    void onDetachedFromActivity();

    void onDetachedFromActivityForConfigChanges();

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
