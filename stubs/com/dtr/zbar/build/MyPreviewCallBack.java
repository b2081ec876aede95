package com.dtr.zbar.build;

import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the ZBar demo's preview callback: looks for a code in each preview frame (zxing
 * stands in for ZBar) and hands its text to onDecoded, which logs it unless a subclass overrides it.
 */
public class MyPreviewCallBack implements Camera.PreviewCallback {

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            onDecoded(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText());
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        }
    }

    protected void onDecoded(String text) {
        Log.i("MyPreviewCallBack", "decoded: " + text);
    }
}
