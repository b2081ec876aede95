package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger;

/**
 * 资源拷贝: copies files out of the app's assets.
 */
public class FontAssetCopier {

    /** Copies asset assetName to destDir/destName, making the folder; a failure is only logged. */
    public static void copyAsset(Context context, String assetName, String destDir, String destName) {
        File dest = new File(destDir, destName);
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.error(FontAssetCopier.class, "copyAsset " + assetName + " -> " + dest + ": " + e);
        }
    }
}
