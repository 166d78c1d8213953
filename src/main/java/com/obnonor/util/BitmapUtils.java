package com.obnonor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap loading helpers.
 */
public class BitmapUtils {
    /**
     * Decodes the image file at path and scales it to width x height, with bilinear filtering when
     * filter is set. Returns null when there is no such file or it is not an image.
     */
    public static Bitmap loadScaledBitmap(String path, int width, int height, boolean filter) {
        if (!new File(path).isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
