/*
 * Decodes the image behind a uri into a bitmap that fits the given bounds. A first pass reads only
 * the image's dimensions, and a second pass decodes it with a power-of-two sample size. Any read
 * or decode failure is logged and gives null.
 */
package ru.norlavia.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapUtils {

    /**
     * Decodes the image at the uri, sampled down by powers of two until it fits maxWidth x maxHeight. Null when the
     * image can't be read.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight and allocates no pixels. It consumes the
            // stream, so the second decode has to open the uri again.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Example: a 4000x3000 image with 1024x1024 bounds doubles the sample size to 4, which
            // gives 1000x750.
            while (bounds.outWidth / options.inSampleSize > maxWidth || bounds.outHeight / options.inSampleSize > maxHeight) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            SysUtils.logError("BitmapUtils", "Unable to decode " + uri, e);
            return null;
        }
    }
}
