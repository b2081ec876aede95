/*
 * Lets page JavaScript start and stop barcode scans and receive their results through a broadcast
 * receiver. Each start method stores the callback, puts the timeout in the AppConfig singleton,
 * and swaps in a fresh BarcodeResultReceiver registered for the current scanAction. It then picks
 * a path from system properties. When the scan-service property is "true", it sends a SPECIAL_SCAN
 * or ZXING_SCAN broadcast; otherwise it starts an in-app scan activity. setScanBroadCast and
 * setContinueScanTimeout only affect start calls made after them, because their values are read
 * when the filter and intents are built. stopScan broadcasts stop requests and unregisters the
 * current receiver.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import app.base.BaseBridge;
import app.callback.ResultCallback;
import app.util.AppConfig;
import app.util.ByteUtil;
import app.scan.BarcodeScanActivity;
import app.zbar.capture.ZbarCaptureActivity;
import com.basewin.verify.DataVerify;
import logging.Logger;

/**
 * 扫码
 */
public class ScanJsBridge extends BaseBridge {
	//扫码的回调
	private ResultCallback callback = null;

	/**
	 * Holds the receiver from the most recent start call. Each start method unregisters the earlier
	 * one before it replaces it, so stopScan has only this one to unregister.
	 */
	private BarcodeResultReceiver receiver = null;
	
	/**
	 * Action the result receiver listens for. It is read only when a start method builds its
	 * IntentFilter, so changing it does not move a receiver that is already registered.
	 */
	private String scanAction = "BarcodeResultAction";
	
	/** 连续扫码超时时间，随连续扫码广播一起发送*/
	private int continueTimeout = 0;



	/**
	 * Stores the context that every receiver registration, broadcast and activity start in this
	 * class goes through; each start method and stopScan dereference it.
	 */
	public ScanJsBridge(Context context) {
		Logger.log(getClass(),"创建扫码句柄");
		Logger.log(getClass(),"Create the scan handle");
		this.context = context;
	}


	/**
	 * 设置使用扫码服务的系统属性
	 */
	@JavascriptInterface
	public void initForScanService(){
		// Writes the three properties that the start methods read first, so a later start takes
		// the scan-service branch and sends SPECIAL_SCAN with type "1", provided ByteUtil's write
		// takes effect.
		ByteUtil.setSystemProperty("ro.scan.ifscanservicesupport", "true");
		ByteUtil.setSystemProperty("ro.scan.ifusespecialscan", "true");
		ByteUtil.setSystemProperty("ro.scan.specialscantype", "1");
	}
	
	
	/**
	 * 设置连续扫码超时时间，要在调用连续扫码方法前执行才会生效
	 * sets Stop continuous scan code timeout
	 * @param continueTimeout 连续扫码超时时间
	 */
	@JavascriptInterface
	public void setContinueScanTimeout(int continueTimeout){
		// Only stored here. It is read only by startScanUninterrupt and
		// startTargetScanUninterrupt, on their scan-service branch, where it becomes the
		// continueTimeout extra. The value is not range-checked.
		this.continueTimeout = continueTimeout;
	}

	
	
	/**
	 * Maps the flag to the string "true" or "false" and writes it to the ifneedinvert property;
	 * nothing in this class reads that property back.
	 */
	@JavascriptInterface
	public void setIfneedInvert(boolean ifneedInvert){
		String invert = "false";
		if(ifneedInvert){
			invert = "true";
		}
		ByteUtil.setSystemProperty("ifneedinvert", invert);
	}
	
	/**
	 * 设置扫码广播
	 */
	@JavascriptInterface
	public void setScanBroadCast(String scanBroadCast) {
		// The value is not checked. It applies from the next start call, and a receiver already
		// registered keeps listening on the old action.
		scanAction = scanBroadCast;
	}

	/**
	 * 跳转到扫码页面
	 * 
	 * @param timeout
	 *            超时时间（毫秒）
	 * @param barcodeCallBack
	 *            扫码结果回调
	 */
	@JavascriptInterface
	public void startScan(long timeout, ResultCallback barcodeCallBack) throws Exception {
		Logger.log(getClass(),"跳转到扫码界面");
		Logger.log(getClass(),"Jump to the scan interface");
		checkLong(timeout, "timeout", 0);
		checkNotNull(barcodeCallBack, "barcodeCallBack");
		// The callback and receiver are replaced on every start, so only the most recent caller
		// gets results.
		this.callback = barcodeCallBack;
		// The timeout lives in the AppConfig singleton rather than in the intent, because the
		// in-app activity below is started with no extras.
		AppConfig.getInstance().scanTimeout = timeout;
		// Must run before the new receiver is assigned. Otherwise the previous receiver would stay
		// registered and go on delivering to the old callback.
		releaseReceiver();
		receiver = new BarcodeResultReceiver(callback, context);
		IntentFilter filter = new IntentFilter(scanAction);
		if(receiver == null) {
			Logger.log(getClass(),"receiver为空");
			Logger.log(getClass(),"receiver is empty");
		}
		if(context == null) {
			Logger.log(getClass(),"mContext为空");
			Logger.log(getClass(),"mContext is empty");
		}
		Logger.log(getClass(),"GlobalTransData.getInstance().ScanTimeout："+AppConfig.getInstance().scanTimeout);
		// The receiver is registered before any scan is triggered, so a fast result broadcast
		// cannot arrive before a receiver exists.
		context.registerReceiver(receiver, filter);
		// Only the exact value "true" selects the service path. A missing property (null) or any
		// other value falls through to the in-app activity.
		String value = ByteUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		if(value != null && value.equals("true")){
			Logger.log(getClass(),"存在扫码服务，不使用本地资源");
			Logger.log(getClass(),"There is a scan service，do not use local resources");
			// The ro.scan key wins, and the persist.sys key is consulted only when ro.scan is
			// absent (null). For example, ro.scan unset with persist "true" sends SPECIAL_SCAN,
			// while ro.scan set to "false" sends ZXING_SCAN whatever persist holds.
			String isusespecialscan=ByteUtil.getSystemProperty("ro.scan.ifusespecialscan",null);
			if(isusespecialscan == null){
				isusespecialscan = ByteUtil.getSystemProperty("persist.sys.usespecialscan",null);
			}
			if(isusespecialscan != null && isusespecialscan.equals("true")){ //该机型使用特殊扫码
				Logger.log(getClass(),"系统配置使用特殊扫码！");
				Logger.log(getClass(),"Special scan code for system configuration!");
				// Uses the same ro-then-persist fallback for the scan type, but the persist lookup
				// passes "1" as its default.
				String barcodeType = ByteUtil.getSystemProperty("ro.scan.specialscantype",null);
				if(barcodeType == null)
				{
					barcodeType = ByteUtil.getSystemProperty("persist.sys.specialscantype","1");
				}
				Logger.log(getClass(),"扫码编码"+barcodeType);
				Logger.log(getClass(),"Sweep code coding "+barcodeType);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				
				intent.putExtra("ro.scan.specialscantype", barcodeType);
				// The long timeout is narrowed to int. 30000 stays 30000, but a value above
				// Integer.MAX_VALUE would wrap.
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
			else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
		}
		else{
			DataVerify.a().h();
			Intent intent = new Intent();
			// NEW_TASK is required because context need not be an Activity, and Android rejects
			// startActivity from a non-Activity context without this flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, BarcodeScanActivity.class);
			context.startActivity(intent);
		}

	}


	/**
	 * 跳转到扫码页面
	 *
	 * @param timeout
	 *            超时时间（毫秒）
	 * @param barcodeCallBack
	 *            扫码结果回调
	 */
	@JavascriptInterface
	public void startScan(long timeout,boolean ifNeedSwitch, ResultCallback barcodeCallBack) throws Exception {
		// Same flow as the two-argument startScan. The only addition is the ifneedswitch extra,
		// which is sent on the SPECIAL_SCAN branch alone; the ZXING_SCAN and in-app paths do not
		// receive it.
		Logger.log(getClass(),"跳转到扫码界面");
		Logger.log(getClass(),"Jump to the scan interface");
		checkLong(timeout, "timeout", 0);
		checkNotNull(barcodeCallBack, "barcodeCallBack");
		this.callback = barcodeCallBack;
		AppConfig.getInstance().scanTimeout = timeout;
		releaseReceiver();
		receiver = new BarcodeResultReceiver(callback, context);
		IntentFilter filter = new IntentFilter(scanAction);
		if(receiver == null) {
			Logger.log(getClass(), "receiver为空");
			Logger.log(getClass(), "receiver is empty");
		}
		if(context == null) {
			Logger.log(getClass(), "mContext为空");
			Logger.log(getClass(), "mContext is empty");
		}
		Logger.log(getClass(), "GlobalTransData.getInstance().ScanTimeout：" + AppConfig.getInstance().scanTimeout);
		context.registerReceiver(receiver, filter);
		String value = ByteUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		if(value != null && value.equals("true")){
			Logger.log(getClass(),"存在扫码服务，不使用本地资源");
			Logger.log(getClass(),"There is a scan service，do not use local resources");
			String isusespecialscan=ByteUtil.getSystemProperty("ro.scan.ifusespecialscan",null);
			if(isusespecialscan == null){
				isusespecialscan = ByteUtil.getSystemProperty("persist.sys.usespecialscan",null);
			}
			if(isusespecialscan != null && isusespecialscan.equals("true")){ //该机型使用特殊扫码
				Logger.log(getClass(),"系统配置使用特殊扫码！");
				Logger.log(getClass(),"Special scan code for system configuration!");
				String barcodeType = ByteUtil.getSystemProperty("ro.scan.specialscantype",null);
				if(barcodeType == null)
				{
					barcodeType = ByteUtil.getSystemProperty("persist.sys.specialscantype","1");
				}
				Logger.log(getClass(),"扫码编码"+barcodeType);
				Logger.log(getClass(),"Sweep code coding "+barcodeType);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");

				intent.putExtra("ro.scan.specialscantype", barcodeType);
				// Carries the caller's switch flag to the special scan service.
				intent.putExtra("ifneedswitch", ifNeedSwitch);
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
			else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
		}
		else{
			DataVerify.a().h();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, BarcodeScanActivity.class);
			context.startActivity(intent);
		}

	}
	
	/**
	 * 跳转到扫描界面，并连续扫码
	 * 
	 * @param timeout
	 *            每次读条码的超时时间（毫秒）
	 * @param barcodeCallBack
	 *            扫码结果回调
	 */
	@JavascriptInterface
	public void startScanUninterrupt(long timeout, ResultCallback barcodeCallBack) throws Exception {
		// Same flow as startScan, but the receiver is built in continuous mode, and both service
		// broadcasts carry ifContinue and continueTimeout. The in-app activity gets neither.
		Logger.log(getClass(),"跳转到扫码界面");
		Logger.log(getClass(),"Jump to the scan interface");
		checkLong(timeout, "timeout", 0);
		checkNotNull(barcodeCallBack, "barcodeCallBack");
		this.callback = barcodeCallBack;
		AppConfig.getInstance().scanTimeout = timeout;
		releaseReceiver();
		// The third argument true is passed only here and in startTargetScanUninterrupt.
		receiver = new BarcodeResultReceiver(callback, context, true);
		IntentFilter filter = new IntentFilter(scanAction);
		
		if(receiver == null) {
			Logger.log(getClass(),"receiver为空");
			Logger.log(getClass(),"receiver is empty");
		}
		if(context == null) {
			Logger.log(getClass(),"mContext is empty");
		}
		context.registerReceiver(receiver, filter);
		String value = ByteUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		if(value != null && value.equals("true")){
			Logger.log(getClass(),"存在扫码服务，不使用本地资源");
			Logger.log(getClass(),"There is a scan service，do not use local resources");
			String isusespecialscan=ByteUtil.getSystemProperty("ro.scan.ifusespecialscan",null);
			if(isusespecialscan == null){
				isusespecialscan = ByteUtil.getSystemProperty("persist.sys.usespecialscan",null);
			}
			if(isusespecialscan != null && isusespecialscan.equals("true")){ //该机型使用特殊扫码
				Logger.log(getClass(),"系统配置使用特殊扫码！");
				Logger.log(getClass(),"Special scan code for system configuration!");
				String barcodeType = ByteUtil.getSystemProperty("ro.scan.specialscantype",null);
				if(barcodeType == null)
				{
					barcodeType = ByteUtil.getSystemProperty("persist.sys.specialscantype","1");
				}
				Logger.log(getClass(),"扫码编码"+barcodeType);
				Logger.log(getClass(),"Sweep code coding "+barcodeType);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", barcodeType);
				//ifContinue设置为true表示连续扫码
				intent.putExtra("ifContinue", true);
				// This is the value from the last setContinueScanTimeout call, or 0 if it was
				// never called.
				intent.putExtra("continueTimeout", continueTimeout);
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
			else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				//ifContinue设置为true表示连续扫码
				intent.putExtra("ifContinue", true);
				intent.putExtra("continueTimeout", continueTimeout);
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
		}
		else{
			DataVerify.a().h();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, BarcodeScanActivity.class);
			context.startActivity(intent);
		}

	}
	
	/**
	 * 跳转到扫码页面(zbar扫码)
	 * 
	 * @param timeout
	 *            超时时间（毫秒）
	 * @param barcodeCallBack
	 *            扫码结果回调
	 */
	@Deprecated
	@JavascriptInterface
	public void startScanZbar(long timeout, ResultCallback barcodeCallBack) throws Exception {
		// Unlike the other starts, the service branch here sends ZXING_SCAN without reading the
		// special-scan properties. The fallback opens ZbarCaptureActivity and skips the DataVerify
		// call.
		Logger.log(getClass(),"跳转到扫码界面");
		Logger.log(getClass(),"Jump to the scan interface");
		checkLong(timeout, "timeout", 0);
		checkNotNull(barcodeCallBack, "barcodeCallBack");
		this.callback = barcodeCallBack;
		AppConfig.getInstance().scanTimeout = timeout;
		releaseReceiver();
		receiver = new BarcodeResultReceiver(callback, context);
		IntentFilter filter = new IntentFilter(scanAction);
		// Registration still precedes the trigger, as in the other start methods.
		context.registerReceiver(receiver, filter);
		String value = ByteUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		if(value != null && value.equals("true")){
			Logger.log(getClass(),"存在扫码服务，不使用本地资源");
			Logger.log(getClass(),"There is a scan service，do not use local resources");
			Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
			context.sendBroadcast(intent);
		}
		else{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, ZbarCaptureActivity.class);
			context.startActivity(intent);
		}

	}

	
	/**
	 * 跳转到扫码页面
	 * 
	 * @param timeout
	 *            超时时间（毫秒）
	 * @param barcodeCallBack
	 *            扫码结果回调
	 */
	@JavascriptInterface
	public void startTargetScan(int target , long timeout, ResultCallback barcodeCallBack) throws Exception {
		// Same flow as startScan, with target added as an extra to both service broadcasts. target
		// is not validated, and the in-app activity does not receive it.
		Logger.log(getClass(),"跳转到扫码界面");
		Logger.log(getClass(),"Jump to the scan interface");
		checkLong(timeout, "timeout", 0);
		checkNotNull(barcodeCallBack, "barcodeCallBack");
		this.callback = barcodeCallBack;
		AppConfig.getInstance().scanTimeout = timeout;
		releaseReceiver();
		receiver = new BarcodeResultReceiver(callback, context);
		IntentFilter filter = new IntentFilter(scanAction);
		if(receiver == null) {
			Logger.log(getClass(),"receiver为空");
			Logger.log(getClass(),"receiver is empty");
		}
		if(context == null) {
			Logger.log(getClass(),"mContext为空");
			Logger.log(getClass(),"mContext is empty");
		}
		context.registerReceiver(receiver, filter);
		String value = ByteUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		if(value != null && value.equals("true")){
			Logger.log(getClass(),"存在扫码服务，不使用本地资源");
			Logger.log(getClass(),"There is a scan service，do not use local resources");
			String isusespecialscan=ByteUtil.getSystemProperty("ro.scan.ifusespecialscan",null);
			if(isusespecialscan == null){
				isusespecialscan = ByteUtil.getSystemProperty("persist.sys.usespecialscan",null);
			}
			if(isusespecialscan != null && isusespecialscan.equals("true")){ //该机型使用特殊扫码
				Logger.log(getClass(),"系统配置使用特殊扫码！");
				Logger.log(getClass(),"Special scan code for system configuration!");
				String barcodeType = ByteUtil.getSystemProperty("ro.scan.specialscantype",null);
				if(barcodeType == null)
				{
					barcodeType = ByteUtil.getSystemProperty("persist.sys.specialscantype","1");
				}
				Logger.log(getClass(),"扫码编码"+barcodeType);
				Logger.log(getClass(),"Sweep code coding "+barcodeType);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", barcodeType);
				intent.putExtra("target", target);
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
			else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				intent.putExtra("target", target);
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
		}
		else{
			DataVerify.a().h();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, BarcodeScanActivity.class);
			context.startActivity(intent);
		}

	}
	
	/**
	 * 跳转到扫描界面，并连续扫码
	 * 
	 * @param timeout
	 *            每次读条码的超时时间（毫秒）
	 * @param barcodeCallBack
	 *            扫码结果回调
	 */
	@JavascriptInterface
	public void startTargetScanUninterrupt(int target , long timeout, ResultCallback barcodeCallBack) throws Exception {
		// Combines startTargetScan and startScanUninterrupt: a continuous-mode receiver, plus
		// target, ifContinue and continueTimeout extras on both service broadcasts.
		Logger.log(getClass(),"跳转到扫码界面");
		Logger.log(getClass(),"Jump to the scan interface");
		checkLong(timeout, "timeout", 0);
		checkNotNull(barcodeCallBack, "barcodeCallBack");
		this.callback = barcodeCallBack;
		AppConfig.getInstance().scanTimeout = timeout;
		releaseReceiver();
		receiver = new BarcodeResultReceiver(callback, context, true);
		IntentFilter filter = new IntentFilter(scanAction);
		if(receiver == null) {
			Logger.log(getClass(),"receiver为空");
			Logger.log(getClass(),"receiver is empty");
		}
		if(context == null) {
			Logger.log(getClass(),"mContext为空");
			Logger.log(getClass(),"mContext is empty");
		}
		context.registerReceiver(receiver, filter);
		String value = ByteUtil.getSystemProperty("ro.scan.ifscanservicesupport", null);
		if(value != null && value.equals("true")){
			Logger.log(getClass(),"存在扫码服务，不使用本地资源");
			Logger.log(getClass(),"There is a scan service，do not use local resources");
			String isusespecialscan=ByteUtil.getSystemProperty("ro.scan.ifusespecialscan",null);
			if(isusespecialscan == null){
				isusespecialscan = ByteUtil.getSystemProperty("persist.sys.usespecialscan",null);
			}
			if(isusespecialscan != null && isusespecialscan.equals("true")){ //该机型使用特殊扫码
				Logger.log(getClass(),"系统配置使用特殊扫码！");
				Logger.log(getClass(),"Special scan code for system configuration!");
				String barcodeType = ByteUtil.getSystemProperty("ro.scan.specialscantype",null);
				if(barcodeType == null)
				{
					barcodeType = ByteUtil.getSystemProperty("persist.sys.specialscantype","1");
				}
				Logger.log(getClass(),"扫码编码"+barcodeType);
				Logger.log(getClass(),"Sweep code coding "+barcodeType);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", barcodeType);
				intent.putExtra("target", target);
				intent.putExtra("ifContinue", true);
				intent.putExtra("continueTimeout", continueTimeout);
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
			else{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				//ifContinue设置为true表示连续扫码
				intent.putExtra("ifContinue", true);
				intent.putExtra("target", target);
				intent.putExtra("continueTimeout", continueTimeout);
				intent.putExtra("timeout", (int) AppConfig.getInstance().scanTimeout);
				context.sendBroadcast(intent);
			}
		}
		else{
			DataVerify.a().h();
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, BarcodeScanActivity.class);
			context.startActivity(intent);
		}

	}
	
	/**
	 * Unregisters the receiver of the previous start, unless it has had its one result and
	 * unregistered itself.
	 */
	private void releaseReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. Swallowing it lets a start proceed after stopScan, which unregisters but
		// leaves this field set.
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// already unregistered
			}
			// Cleared so that a repeated call does nothing.
			receiver = null;
		}
	}

	/**
	 * 关闭扫码
	 */
	@JavascriptInterface
	public void stopScan() {
		Logger.log(getClass(),"准备关闭扫码");
		try{
			// The STOP_SCAN broadcast is sent whether or not a start was made.
			Intent intent = new Intent("android.intent.action.STOP_SCAN");
			context.sendBroadcast(intent);
			// Closes the app's own scan screens, which register it not exported.
			context.sendBroadcast(new Intent("finishBarcodeAction").setPackage(context.getPackageName()));
			// The field is not cleared here. The next start's releaseReceiver unregisters it again
			// and ignores the resulting exception.
			if(receiver!=null){
				context.unregisterReceiver(receiver);
			}
		}catch(Exception e){
			// Any failure, such as a receiver that already unregistered itself, is printed rather
			// than passed back to JavaScript.
			e.printStackTrace();
		}
		
	}
	
}
