/*
 * Runs a camera barcode scan screen and reports outcomes through a BarcodeResultAction broadcast
 * that carries code and resultCode extras: 0 with the decoded text, 1 on timeout, 9 when Back is
 * pressed. Each onResume opens the camera, at once if the preview surface exists or else when
 * surfaceCreated fires. onPause closes it together with the CaptureHandler. After opening,
 * initCrop maps the on-screen scan frame to camera pixels in cropRect, which the decoding side
 * reads through getCropRect. A finishBarcodeAction broadcast closes the screen.
 */
package app.scan;

import activity.BaseCaptureActivity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import camera.CameraManager2;

import capture.BeepManager;
import capture.CaptureHandler;
import capture.InactivityTimer;

import java.io.IOException;
import java.lang.reflect.Field;

import logging.Logger;

import result.ScanResult;

import app.util.AppConfig;
import app.util.ResourceResolver;

public final class BarcodeScanActivity extends BaseCaptureActivity implements SurfaceHolder.Callback {

    private static final String TAG = BarcodeScanActivity.class.getSimpleName();

    private SurfaceView preview = null;
    private RelativeLayout cropContainer;
    private RelativeLayout cropView;
    private ImageView scanLine;
    /**
     * Replaced by a new instance on every onResume and closed in onPause.
     */
    private CameraManager2 cameraManager;
    /**
     * Null whenever the camera is not running, so getHandler then returns null.
     */
    private CaptureHandler captureHandler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    /**
     * Stays null until the first successful initCamera; handleDecodeResult reads its size.
     */
    private Rect cropRect = null; //剪切之后的图像位置
    private FinishReceiver finishReceiver = null;
    /**
     * True while the preview surface exists; onResume uses it to open the camera at once or wait
     * for surfaceCreated.
     */
    private boolean hasSurface = false;

    private void finishScan() {
        Logger.info(BarcodeScanActivity.class, "关闭扫描Activity");
        Logger.info(BarcodeScanActivity.class, "Close the scan Activity");
        unregisterReceiver(finishReceiver);
        // Clearing the field makes onDestroy skip a second unregisterReceiver, which would throw
        // IllegalArgumentException.
        finishReceiver = null;
        finish();
    }

    private void showCameraError() {
        // Both confirming and cancelling the dialog close the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("Camera open error，please try again later");
        builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //When open camera fails, close this activity
                finish();
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                //When open camera fails, close this activity
                finish();
            }
        });
        builder.show();
    }

    /**
     * Reads the status_bar_height dimension by reflection and returns its pixel size; any failure
     * along the way yields 0.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> dimens = Class.forName("com.android.internal.R$dimen");
            Object obj = dimens.newInstance();
            Field field = dimens.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A second surface callback after the camera is open is logged and ignored instead of
        // reopening it.
        if (cameraManager.isOpen()) {
            Logger.error(BarcodeScanActivity.class, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.open(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, cameraManager, 768);
            }

            // Cropping needs the camera resolution, so it runs only after open succeeds; its
            // errors, such as division by zero while the container still has zero size, end in the
            // camera error dialog like open failures.
            initCrop();
        } catch (IOException e) {
            Logger.error(BarcodeScanActivity.class, e.getMessage());
            showCameraError();
        } catch (RuntimeException e) {
            Logger.error(BarcodeScanActivity.class, "Unexpected error initializing camera " + e.getMessage());
            showCameraError();
        }
    }

    private void initCrop() {
        // The resolution's y is scaled against the container width and its x against the container
        // height.
        int cameraWidth = cameraManager.getResolution().y;
        int cameraHeight = cameraManager.getResolution().x;

        /** 获取布局中扫描框的位置信息 */
        int[] location = new int[2];
        cropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // The window y includes the status bar, so its height is subtracted to measure the top
        // from below it; if the lookup fails, nothing is subtracted.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();

        /** 获取布局容器的宽高 */
        int containerWidth = cropContainer.getWidth();
        // Each crop value scales layout pixels to camera pixels, multiplying before dividing to
        // keep integer precision: cropLeft 270 in a 1080-wide container with cameraWidth 720 gives
        // x = 270*720/1080 = 180.
        int containerHeight = cropContainer.getHeight();

        /** 计算最终截取的矩形的左上角顶点x坐标 */
        int x = cropLeft * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的左上角顶点y坐标 */
        int y = cropTop * cameraHeight / containerHeight;

        /** 计算最终截取的矩形的宽度 */
        int width = cropWidth * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的高度 */
        int height = cropHeight * cameraHeight / containerHeight;

        /** 生成最终的截取的矩形 */
        cropRect = new Rect(x, y, width + x, height + y);
        Logger.info(BarcodeScanActivity.class, "initCrop:" + cropRect.toString());
    }

    private void sendResultBroadcast(int resultCode, String result) {
        Logger.debug(BarcodeScanActivity.class, "发送广播BarcodeResultAction");
        Intent intent = new Intent("BarcodeResultAction");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("code", result);
        intent.putExtra("resultCode", resultCode);
        sendBroadcast(intent);
    }

    @Override
    protected void onTimeout() {
        super.onTimeout();
        sendResultBroadcast(1, "超时");
    }

    public CameraManager2 getCameraManager() {
        return cameraManager;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Resets the inactivity timer, beeps, writes the crop size and text into the caller's bundle
     * and broadcasts code 0. The screen does not close here; it stays open until
     * finishBarcodeAction arrives or it is closed another way.
     */
    public void handleDecodeResult(ScanResult scanResult, Bundle data) {
        inactivityTimer.onActivity();
        beepManager.playBeep();
        data.putInt("width", cropRect.width());
        data.putInt("height", cropRect.height());
        data.putString("result", scanResult.getText());

        sendResultBroadcast(0, scanResult.getText());
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(ResourceResolver.getResourceId(getApplication(), "layout", "activity_capture"));
        trackPage(AppConfig.getInstance().name);

        /** 注册接受关闭扫描的广播 */
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter("finishBarcodeAction");
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }

        preview = findViewById(ResourceResolver.getResourceId(getApplication(), "id", "capture_preview"));
        cropContainer = findViewById(ResourceResolver.getResourceId(getApplication(), "id", "capture_container"));
        cropView = findViewById(ResourceResolver.getResourceId(getApplication(), "id", "capture_crop_view"));
        scanLine = findViewById(ResourceResolver.getResourceId(getApplication(), "id", "capture_scan_line"));

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        // The scan line slides from the top of its parent to 90% of its height every 4.5 seconds
        // and restarts without end.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.9f);

        animation.setDuration(4500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        // The receiver is still registered when the screen closes another way than finishScan.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(getClass(), "进入finishBroadcastReceiver");
            Logger.info(getClass(), "Enter the finishBroadcastReceiver");
            Logger.info(getClass(), "接收广播finishBarcodeAction");
            Logger.info(getClass(), "Receive the broadcast finishBarcodeAction");
            finishScan();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends result code 9; other keys send nothing, and the method always returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendResultBroadcast(9, "用户取消");
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The handler is quit before the camera closes and then cleared, so onResume starts
        // without one.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.close();
        // Without a surface, the callback added in onResume is still registered; removing it stops
        // a later surfaceCreated from opening the camera while paused.
        if (!hasSurface) {
            preview.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        cameraManager = new CameraManager2(getApplication());
        captureHandler = null;
        // If the surface survived the pause the camera opens now; otherwise it opens from
        // surfaceCreated.
        if (hasSurface) {
            initCamera(preview.getHolder());
        } else {
            preview.getHolder().addCallback(this);
        }
        inactivityTimer.onResume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; initCamera then throws IllegalStateException for it.
        if (holder == null) {
            Logger.warn(BarcodeScanActivity.class, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera itself is closed in onPause; this flag tells the next onResume to wait for a
        // new surface.
        hasSurface = false;
    }
}
