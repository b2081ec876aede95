/*
 * Wraps the legacy android.hardware.Camera for the scan screen. open attaches the camera to the
 * surface and records the preview size. startPreview must come next, or requestPreviewFrame does
 * nothing, and each request delivers exactly one frame. Every method is synchronized on the
 * instance, so the camera field and the preview flag change together.
 */
package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera of the scan screen: shows its preview in portrait on the screen's surface and hands
 * single preview frames (landscape, camera resolution) to a decoder.
 */
public final class CameraManager2 {

    private Camera camera;
    private Point resolution;
    private boolean previewing;

    public CameraManager2(Context context) {
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void open(SurfaceHolder holder) throws IOException {
        // Camera.open() opens the first back-facing camera.
        Camera theCamera = Camera.open();
        if (theCamera == null) {
            throw new IOException("Camera.open() failed to return object from driver");
        }
        camera = theCamera;
        theCamera.setPreviewDisplay(holder);
        // Turns only the on-screen preview by 90 degrees; the frame data stays landscape, so
        // decoders must rotate it themselves.
        theCamera.setDisplayOrientation(90);
        Camera.Size size = theCamera.getParameters().getPreviewSize();
        // Read once at open, so getResolution returns null before open has been called.
        resolution = new Point(size.width, size.height);
    }

    /** Preview frame size in camera pixels (x = width, y = height, landscape). */
    public synchronized Point getResolution() {
        return resolution;
    }

    public synchronized void close() {
        if (camera != null) {
            // Stopping first clears the one-shot callback, so no frame arrives after release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        // The flag makes repeated calls harmless.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the callback drops any pending frame request.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what: arg1 width, arg2 height, obj the data. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            // The size is captured in a final local, so the message reports the size in effect
            // when the request was made.
            final Point size = resolution;
            // The frame is only posted to handler, so decoding runs on that handler's thread
            // rather than inside the camera callback.
            camera.setOneShotPreviewCallback((data, c) -> handler.obtainMessage(what, size.x, size.y, data).sendToTarget());
        }
    }
}
