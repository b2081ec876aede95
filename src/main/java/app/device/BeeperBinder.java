/*
 * Exposes the terminal beeper to WebView JavaScript. Construction caches the default
 * PosAccessoryManager and, as a side effect, stores its SP version in the shared AppConfig
 * singleton. beep then forwards checked arguments to that manager.
 */
package app.device;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.pos.sdk.accessory.PosAccessoryManager;

import bridge.BaseBridge;
import logging.Logger;
import app.util.AppConfig;

public class BeeperBinder extends BaseBridge {
    private PosAccessoryManager accessoryManager;

    public BeeperBinder(Context context) {
        Logger.info(getClass(), "获取BeeperBinder");
        Logger.info(getClass(), "Get BeeperBinder");
        this.context = context;
        accessoryManager = PosAccessoryManager.getDefault();
        AppConfig.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion();
        Logger.info(getClass(), "spVersion = " + AppConfig.getInstance().spVersion);
    }

    /**
     * 蜂鸣器响
     *
     * @param time      持续时间
     * @param frequency 频率
     * @param voice     音量
     */
    @JavascriptInterface
    public void beep(final int time, final int frequency, final int voice) {
        Logger.info(getClass(), "beep");
        // All three checks run before the beeper is touched.
        checkArgument(time, "time", 0);
        checkArgument(frequency, "frequency", 0);
        checkArgument(voice, "voice", 0);
        // setBeep receives frequency before time, the reverse of beep's parameter order.
        accessoryManager.setBeep(true, frequency, time);
    }
}
