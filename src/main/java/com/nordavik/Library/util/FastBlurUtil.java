package com.nordavik.Library.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Cheap background blur: the bitmap is scaled down by SCALE and then box-blurred (three
 * horizontal plus vertical passes approximate a Gaussian). The result stays at the reduced size;
 * callers stretch it.
 */
public class FastBlurUtil {

    private static final int SCALE = 8;
    private static final int RADIUS = 3;
    private static final int PASSES = 3;

    private FastBlurUtil() {
    }

    public static Bitmap fastBlur(Context context, Bitmap source) {
        if (source == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, tmp, w, h, RADIUS, true);
            boxBlur(tmp, pixels, w, h, RADIUS, false);
        }
        Bitmap out = small.isMutable() && small != source ? small
                : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** One box-blur pass of src into dst, along rows (horizontal) or columns. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                int from = Math.max(0, i - r);
                int to = Math.min(len - 1, i + r);
                for (int k = from; k <= to; k++) {
                    int p = src[horizontal ? line * w + k : k * w + line];
                    a += (p >>> 24) & 0xff;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                dst[horizontal ? line * w + i : i * w + line] =
                        ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
