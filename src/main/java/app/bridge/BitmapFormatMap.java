/*
 * Maps Bitmap.CompressFormat ordinals to small case numbers for switch statements: PNG gives 1,
 * WEBP gives 2, and every other format keeps the array default of 0.
 */
package app.bridge;

import android.graphics.Bitmap;

/**
 * Ordinal lookup table for switches over Bitmap.CompressFormat.
 */
public abstract class BitmapFormatMap {
    public static final int[] $SwitchMap$android$graphics$Bitmap$CompressFormat;

    static {
        int[] formats = new int[Bitmap.CompressFormat.values().length];
        // Each lookup has its own try, so a constant missing at run time, signalled by
        // NoSuchFieldError, leaves its slot at 0 without skipping the other lookup.
        try {
            formats[Bitmap.CompressFormat.PNG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            formats[Bitmap.CompressFormat.WEBP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$android$graphics$Bitmap$CompressFormat = formats;
    }
}
