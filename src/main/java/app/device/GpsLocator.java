/*
 * Connects the page to an external location service by intents and broadcasts. The constructor
 * starts that service and records whether it could be started. A request stores the caller's
 * callback, registers the inner receiver for "bd.request.location" and broadcasts
 * "bd.start.location". Each location broadcast is copied into one reused GpsLocation and handed to
 * the stored callback. closeGPS unregisters the receiver and broadcasts "bd.stop.location", so
 * calls go construct, request, then close.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import app.bridge.BaseBridge;
import app.callback.LocationCallback;
import app.model.GpsLocation;
import logging.Logger;

public class GpsLocator extends BaseBridge{
    /**
     * Created on the first location broadcast and then refilled in place, so the callback gets the
     * same object every time.
     */
    private GpsLocation locationData = null;
    /**
     * Starts true and is cleared only when initGPS fails.
     */
    private boolean gpsAvailable = true;
    /**
     * Replaced by each request and read by the receiver on every broadcast.
     */
    private LocationCallback callback = null;

    public GpsLocator(Context context) throws Exception {
        Logger.debug(getClass(), "创建GPS句柄");
        Logger.debug(getClass(), "Create a GPS handle");
        this.context = context;
        // Runs after context is set because it needs context to start the service; its exception
        // leaves the constructor, so no instance is returned.
        initGPS();
    }

    @JavascriptInterface
    private void initGPS() throws Exception{
        Logger.debug(getClass(), "初始化GPS服务");
        Logger.debug(getClass(), "Initialize the GPS service");
        Intent intent;
        try {
            intent = new Intent();
            intent.setAction("com.mdm.location.service");
            intent.setPackage("com.mdm.location");
            // startService answers null when no installed app offers the service
            if (context.startService(intent) == null) {
                throw new IllegalStateException("no GPS service");
            }
        } catch (Exception e) {
            gpsAvailable = false;
            throw new Exception("Please ensure that the GPS service apk exists in the system!");
        }
    }

    @JavascriptInterface
    public void closeGPS(){
        Logger.debug(getClass(), "关闭GPS服务");
        Logger.debug(getClass(), "Close the GPS service");
        try {
            context.unregisterReceiver(locationReceiver);//注销定位广播接收者
        } catch (IllegalArgumentException e) {
            // not registered: no location request since the last close
        }
        // The stop broadcast is sent even when the receiver was not registered.
        Intent intent = new Intent();
        intent.setAction("bd.stop.location");
        context.sendBroadcast(intent);
    }

    public void requestLocation(LocationCallback callback,String provider,int interval){
        // Uses location mode 0 and continuous updates.
        requestLocationWithMode(callback,provider,interval,0,false);
    }

    public void requestLocationWithMode(LocationCallback callback,String provider,int interval,int locationMode,boolean isOnceLocation){
        Logger.debug(getClass(), "启动GPS服务请求");
        Logger.debug(getClass(), "Start the GPS service request");
        if(!gpsAvailable){
            callback.onError("GPS service is not installed，unable to provide service");
        }
        // Stored before registering, so the first broadcast already finds it.
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("bd.request.location");
        context.registerReceiver(locationReceiver, filter);//注册定位广播接收者

        Intent intent = new Intent();
        intent.setAction("bd.start.location");
        //定位间隔
        intent.putExtra("interval", interval);
        //注册监听地理位置的方式
        intent.putExtra("locationType", provider);
        //单次请求定位
        intent.putExtra("isOnceLocation", isOnceLocation);
        //定位模式
        intent.putExtra("locationMode", locationMode);
        // Sent after registering, so the receiver is in place before any reply.
        context.sendBroadcast(intent);//启动定位
    }

    //启动GPS
    @JavascriptInterface
    public void startGPS(LocationCallback callback){
        Logger.debug(getClass(), "启动GPS服务请求");
        Logger.debug(getClass(), "Start the GPS service request");
        if(!gpsAvailable){
            callback.onError("GPS service is not installed，unable to provide service");
        }
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("bd.request.location");
        context.registerReceiver(locationReceiver, filter);//注册定位广播接收者

        Intent intent = new Intent();
        intent.setAction("bd.start.location");
        context.sendBroadcast(intent);//启动定位
    }




    //广播接收者，接收用GPS发送来的广播
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                String action = intent.getAction();
                Logger.debug(getClass(), "获取GPS定位广播");
                Logger.debug(getClass(), "Get GPS location broadcasts");
                // The filter admits only this action, so this check passes for every intent the
                // filter lets through.
                if (action.equals("bd.request.location")) {

                    Logger.debug(getClass(), intent.getStringExtra("latitude"));//纬度
                    Logger.debug(getClass(), intent.getStringExtra("lontitude"));//经度
                    Logger.debug(getClass(), intent.getStringExtra("time"));//定位时间
                    Logger.debug(getClass(), intent.getStringExtra("radius"));//精度
                    Logger.debug(getClass(), intent.getStringExtra("msg"));//定位异常消息
                    if(locationData == null){
                        locationData = new GpsLocation();
                    }
                    locationData.fillFromIntent(intent);
                    // The callback is null until a request has been made, and then no one is
                    // notified.
                    if(callback != null) callback.onLocation(locationData);
                }
            }
        }
    };

}
