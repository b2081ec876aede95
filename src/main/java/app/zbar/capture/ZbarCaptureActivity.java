/*
 * Portrait camera screen that decodes one barcode, broadcasts it to its own package as
 * BarcodeResultAction and closes. CameraManager opens the camera, and CameraPreview feeds frames
 * to previewCallback and starts autofocus. A Handler then re-runs autofocus one second after each
 * focus completes. onPause closes the camera and clears autoFocusEnabled, which onResume reads to
 * rebuild the preview. A finishBarcodeAction broadcast closes the screen from outside.
 */
package app.zbar.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dtr.zbar.build.CameraManager;
import com.dtr.zbar.build.CameraPreview;
import com.dtr.zbar.build.MyPreviewCallBack;

import java.io.IOException;

import audio.BeepManager;
import base.BaseCaptureActivity;
import logging.Logger;
import app.util.AppConfig;
import app.util.ResourceResolver;

/**
 * Every way out (back press, finish broadcast, failed scan) goes through finishScan, which also
 * unregisters finishReceiver; onDestroy unregisters it when the screen closes otherwise.
 */
public class ZbarCaptureActivity extends BaseCaptureActivity {

	private FrameLayout previewContainer;
	private RelativeLayout captureContainer;
	private RelativeLayout cropView;
	private ImageView scanLine;

	private Camera mCamera;
	private CameraPreview mPreview;

	private Handler autoFocusHandler;
	private CameraManager cameraManager;

	private BeepManager beepManager;
	/**
	 * Cleared by releaseCamera; this stops the autofocus loop and tells onResume that the camera
	 * must be reopened.
	 */
	private boolean autoFocusEnabled = true;
	/**
	 * Never reset, so at most one decoded code is sent per screen.
	 */
	private boolean stopped = false;
	
	MyPreviewCallBack previewCallback = new MyPreviewCallBack() {
		@Override
		protected void onDecoded(String text) {
			// Frames keep coming until onPause releases the camera; only the first code is sent.
			if (!stopped) {
				stopped = true;
				sendResult(text);
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each completed focus schedules the next one a second later, so with doAutoFocus this
			// forms a loop until autoFocusEnabled is cleared.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Checked here because a delayed post can still fire after the camera was closed.
			if (autoFocusEnabled) {
				mCamera.autoFocus(autoFocusCallback);
			}
		}
	};

	/**
	 * 接收finishBarcodeAction广播，finish扫码Activity
	 */
	private FinishReceiver finishReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and the view ids are looked up by name at run time, not through R constants.
		setContentView(ResourceResolver.getIdentifier(getApplication(), "layout", "activity_zbar"));
		applyScanConfig(AppConfig.getInstance().scanConfig);

		//注册finishReceiver广播接收器
		finishReceiver = new FinishReceiver();
		IntentFilter finishFilter = new IntentFilter("finishBarcodeAction");
		// From API 33, a receiver registered at run time must say whether it is exported;
		// NOT_EXPORTED accepts only this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(finishReceiver, finishFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(finishReceiver, finishFilter);
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		beepManager = new BeepManager(this);
		// Views must be bound before initCamera, which adds the preview to previewContainer and
		// animates scanLine.
		bindViews();
		initCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Frees the camera while the screen is paused; onResume reopens it.
		releaseCamera();
		beepManager.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After onPause released the camera, it is opened again with a new preview and autofocus.
		if (!autoFocusEnabled) {
			// Drops any pending focus run on the old Handler before initCamera creates a new one.
			autoFocusHandler.removeCallbacks(doAutoFocus);
			autoFocusEnabled = true;
			// Removes the old preview so that initCamera does not stack a second one in the
			// container.
			previewContainer.removeView(mPreview);
			initCamera();
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is still registered when the screen closes another way than finishScan.
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
		super.onDestroy();
	}

	private void initCamera() {
		autoFocusHandler = new Handler();
		cameraManager = new CameraManager(this);
		try {
			cameraManager.openDriver();
		} catch (IOException | RuntimeException e) {
			// No camera to scan with (none, busy or not allowed): the scan fails.
			e.printStackTrace();
			// Broadcasts an empty code with resultCode 1 and finishes; the return skips building a
			// preview without a camera.
			onScanFailed();
			return;
		}
		mCamera = cameraManager.getCamera();
		mPreview = new CameraPreview(this, mCamera, previewCallback,
				autoFocusCallback);
		previewContainer.addView(mPreview);

		// Moves the scan line from the top of its parent down 80% of the parent's height over 3 s,
		// then back again, forever.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.8f);
		animation.setDuration(3000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		scanLine.startAnimation(animation);
	}

	private void bindViews() {
		captureContainer = findViewById(ResourceResolver.getIdentifier(getApplication(), "id", "capture_container"));
		previewContainer = findViewById(ResourceResolver.getIdentifier(getApplication(), "id", "capture_preview"));
		cropView = findViewById(ResourceResolver.getIdentifier(getApplication(), "id", "capture_crop_view"));
		scanLine = findViewById(ResourceResolver.getIdentifier(getApplication(), "id", "capture_scan_line"));
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Cleared only when a camera was opened, so onResume rebuilds only after a real
			// release.
			autoFocusEnabled = false;
			cameraManager.closeDriver();
		}

	}

	private void sendResult(String code) {
		Logger.log(getClass(), "发送广播BarcodeResultAction");
		Logger.log(getClass(), "Send the broadcast BarcodeResultAction");
		Intent intent = new Intent();
		intent.setAction("BarcodeResultAction");
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra("code", code);
		// An empty code marks a failed scan: "" from onScanFailed gives 1, and any decoded text
		// gives 0.
		intent.putExtra("resultCode", code.isEmpty() ? 1 : 0);
		sendBroadcast(intent);

		finishScan();
	}

	@Override
	protected void onScanFailed() {
		super.onScanFailed();
		sendResult("");
	}

	public class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log(getClass(), "进入finishBroadcastReceiver");
			Logger.log(getClass(), "Enter the finishBroadcastReceiver");
			Logger.log(getClass(), "接收广播finishBarcodeAction");
			Logger.log(getClass(), "Receive the broadcast finishBarcodeAction");
			finishScan();
		}
	}

	/**
	 * finish方式：
	 * 1.onBackPressed会调用，所以预览界面点击手机返回键退出
	 * 2.接收finishBroadcastReceiver类广播finish
	 * 3.解码失败扫描失败时finish
	 */
	private void finishScan() {
		Logger.log(getClass(), "关闭扫描Activity");
		Logger.log(getClass(), "Close the scan Activity");
		unregisterReceiver(finishReceiver);
		// Nulling the field stops onDestroy from unregistering the receiver a second time.
		finishReceiver = null;
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishScan();
	}

}
