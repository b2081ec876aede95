/*
 * Copies bytes from an asset or from the file system into a destination file, creating missing
 * parent folders first. copyAsset and copy both end in write, which streams the source in 8 KB
 * chunks and then closes it. copy walks a folder tree recursively, so nested folders are rebuilt
 * under the target.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.Logger;

/**
 * 资源拷贝: copies files out of the app's assets, or one folder into another.
 */
public class FontAssetCopier {

    /** Copies asset assetName to destDir/destName, making the folder; a failure is only logged. */
    public static void copyAsset(Context context, String assetName, String destDir, String destName) {
        File dest = new File(destDir, destName);
        try {
            // The asset stream is handed to write, which closes it even when writing fails.
            write(context.getAssets().open(assetName), dest);
        } catch (IOException e) {
            Logger.error(FontAssetCopier.class, "copyAsset " + assetName + " -> " + dest + ": " + e);
        }
    }

    /** Copies the file or folder at fromPath, with everything in it, to toPath. */
    public static void copy(String fromPath, String toPath) throws IOException {
        File from = new File(fromPath);
        // listFiles returns null for anything that is not a readable folder, so that case is
        // copied as a single file.
        File[] children = from.listFiles();
        if (children == null) {
            write(new FileInputStream(from), new File(toPath));
            return;
        }
        // An empty source folder still produces an empty target folder here.
        new File(toPath).mkdirs();
        for (File child : children) {
            copy(child.getPath(), new File(toPath, child.getName()).getPath());
        }
    }

    private static void write(InputStream source, File dest) throws IOException {
        // Parent folders are created so that a destination deep inside a new tree can be opened.
        dest.getParentFile().mkdirs();
        try (InputStream in = source; OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
