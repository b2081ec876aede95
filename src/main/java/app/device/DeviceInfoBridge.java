/*
 * Exposes terminal identity and clock queries to WebView JavaScript. Each method calls the default
 * PosAccessoryManager afresh, with no caching. getVersion takes a numeric selector that picks
 * which value comes back.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.pos.sdk.accessory.PosAccessoryManager;

import bridge.BaseBridge;
import logging.Logger;

public class DeviceInfoBridge extends BaseBridge {

    public DeviceInfoBridge(Context context) {
        this.context = context;
    }

    /**
     * 返回SP时间
     *
     * @return 时间数组
     */
    @JavascriptInterface
    public byte[] getSpTime() {
        // Returns the date-time bytes exactly as the accessory manager gives them, with no
        // conversion.
        return PosAccessoryManager.getDefault().getDateTime();
    }

    /**
     * 设置SP时间
     *
     * @param dateTime 时间数组
     */
    @JavascriptInterface
    public void setSpTime(byte[] dateTime) {
        PosAccessoryManager.getDefault().setDateTime(dateTime);
    }

    /**
     * 获取厂商名称
     *
     * @return 名称
     */
    @JavascriptInterface
    public String getVName() {
        // Comes from Android's Build.MANUFACTURER, not from the accessory manager.
        return Build.MANUFACTURER;
    }

    /**
     * 获取厂商ID
     *
     * @return null
     */
    @Deprecated
    @JavascriptInterface
    public String getVID() {
        return null;
    }

    /**
     * 获取SP版本
     *
     * @return 版本号
     */
    @JavascriptInterface
    public String getSpVersion() {
        // Uses the same selector 1 as getSystemSpVersion, so both return the same value.
        return PosAccessoryManager.getDefault().getVersion(1);
    }


    /**
     * 获取系统SP版本
     *
     * @return 版本号
     */
    @JavascriptInterface
    public String getSystemSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    /**
     * 获取SDK版本
     *
     * @return 版本号
     */
    @JavascriptInterface
    public String getSDKVersion() {
        // A fixed string compiled in, not read from the device.
        return "2.0.37.20230106";
    }

    /**
     * 获取系统版本
     *
     * @return 版本号
     */
    @JavascriptInterface
    public String getSystemVersion() {
        return PosAccessoryManager.getDefault().getVersion(3);
    }

    /**
     * 获取KSN
     *
     * @return KSN
     */
    @JavascriptInterface
    public String getKSN() {
        return PosAccessoryManager.getDefault().getVersion(8);
    }

    /**
     * 获取序列号
     *
     * @return 序列号
     */
    @JavascriptInterface
    public String getSN() {
        // The serial is queried twice, once for the log line and once for the return value.
        Logger.info(this.getClass(), "getSN :" + PosAccessoryManager.getDefault().getVersion(7));
        return PosAccessoryManager.getDefault().getVersion(7);
    }


}
