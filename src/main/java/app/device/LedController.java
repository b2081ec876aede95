/*
 * Lets page scripts switch or flash the device's LEDs. Each call passes the LED index to
 * checkParameter with the allowed values, then forwards it to the accessory manager.
 */
package app.device;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.bridge.BaseBridge;
import com.pos.sdk.accessory.PosAccessoryManager;
import logging.Logger;

public class LedController extends BaseBridge {
    /**
     * Index values 0x10, 0x20, 0x80 and 0x40, as listed in the method comment.
     */
    private static final int[] ledIndexes = new int[]{16, 32, 128, 64};
    private PosAccessoryManager accessoryManager;

    public LedController(Context context){
        this.context = context;
        // Fetched once and shared by both overloads.
        accessoryManager = PosAccessoryManager.getDefault();
    }
    /**
     * LED灯闪烁
     * @param position LED索引: 0x10, 0x20, 0x80, 0x40
     * @param onDuration 灯亮持续时间
     * @param offDuration 灯灭持续时间
     */
    @JavascriptInterface
    public boolean enableLedIndex(int position, int onDuration, int offDuration){
        Logger.debug(getClass(), "led");
        checkParameter(position, "idx", ledIndexes);
        accessoryManager.setLedFlash(position, onDuration, offDuration);
        // Always true when the manager call returns without throwing.
        return true;
    }
    /**
     * LED灯亮灭
     * @param position LED索引
     * @param enable 是否点亮
     */
    @JavascriptInterface
    public boolean enableLedIndex(int position, boolean enable){
        Logger.debug(getClass(), "led");
        checkParameter(position, "idx", ledIndexes);
        accessoryManager.setLed(position, enable);
        return true;
    }
}
