package com.dtr.zbar.build;

import android.content.Context;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Stand-in for the ZBar demo's camera manager: opens and releases the device's back camera.
 */
public class CameraManager {

    private Camera camera;

    public CameraManager(Context context) {
    }

    public synchronized void openDriver() throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
        }
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
