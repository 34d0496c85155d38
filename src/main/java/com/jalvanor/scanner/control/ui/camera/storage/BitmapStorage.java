/*
 * Static helpers for page images and the saved effect. saveBitmap writes a bitmap as PNG to the
 * path of a file URI, and getSavedEffect reads the stored effect name from "share_pref".
 */
package com.jalvanor.scanner.control.ui.camera.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.sdk.EffectProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Page images on disk: a bitmap is written as PNG to the file of its URI.
 */
public class BitmapStorage {

    public static void saveBitmap(Bitmap bitmap, Uri uri) {
        // Only the URI's path is used, so this expects file URIs such as those from Uri.fromFile.
        File file = new File(uri.getPath());
        // Creates the parent directories first, e.g. the pages folder on the first save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            // A failed write is only logged; the caller is not told, and the file may be missing.
            DebugLog.log("saveBitmap failed: " + ex);
        }
    }

    public static EffectProvider.EFFECT getSavedEffect(Context context) {
        // Falls back to NONE when nothing is stored; a stored name that matches no constant makes
        // valueOf throw.
        return EffectProvider.EFFECT.valueOf(context.getSharedPreferences("share_pref", Context.MODE_PRIVATE)
                .getString("KEY_PREFERENCE_SAVED_EFFECT", EffectProvider.EFFECT.NONE.name()));
    }
}
