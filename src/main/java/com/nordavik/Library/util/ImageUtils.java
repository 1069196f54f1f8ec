package com.nordavik.Library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class ImageUtils {

    /** Message what posted with the QR bitmap in obj. */
    public static final int MSG_QR_CODE = 21;

    /** Longest side of the thumbnails returned by getBitmapFromPathForMain. */
    private static final int MAIN_MAX_SIDE = 640;

    private ImageUtils() {
    }

    /** The image at path, or null when there is no readable image there. */
    public static Bitmap getBitmapFromPath(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** Like getBitmapFromPath, downsampled so that the longer side is at most 640 px. */
    public static Bitmap getBitmapFromPathForMain(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / (sample * 2) >= MAIN_MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Builds a size x size QR code of content on a new thread and posts it to handler as
     * what = 21, obj = Bitmap. Nothing is posted when encoding fails.
     */
    public static void createQrCode(final String content, final int size, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = encodeQrBitmap(content, size);
                if (bitmap != null && handler != null) {
                    handler.obtainMessage(MSG_QR_CODE, bitmap).sendToTarget();
                }
            }
        }).start();
    }

    /** Black-on-white QR code bitmap of content, or null when it cannot be encoded. */
    static Bitmap encodeQrBitmap(String content, int size) {
        if (content == null || content.length() == 0 || size <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
