package com.nordavik.Library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.peltanix.utils.EncryptUtils;

import java.util.EnumMap;
import java.util.Map;

public class QRUtils {

    /** Message what posted with the decoded text (or null) in obj. */
    public static final int MSG_QR_DECODED = 18;

    /** Longest side an image is scaled down to before decoding. */
    private static final int DECODE_MAX_SIDE = 1024;

    private QRUtils() {
    }

    /** Builds the QR code on a new thread and posts what = 21, obj = Bitmap (see ImageUtils). */
    public static void EncodeQRCode(String content, int size, Handler handler) {
        ImageUtils.createQrCode(content, size, handler);
    }

    /**
     * Reads a QR code from the image file on a new thread and posts what = 18 with the text in
     * obj, or obj = null when the file holds no readable code.
     */
    public static void DecodeQRCode(final String imagePath, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = decodeFile(imagePath);
                if (handler != null) {
                    handler.obtainMessage(MSG_QR_DECODED, text).sendToTarget();
                }
            }
        }).start();
    }

    private static String decodeFile(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= 0) {
            return null;
        }
        int sample = 1;
        while (side / sample > DECODE_MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks text typed by hand (already upper-case). A device UID is 20 letters or digits. A
     * shared device is "UID_code" with a non-empty code; otherwise the UID may stand alone or be
     * followed by "_" and a suffix.
     */
    public static boolean checkYsxUidFormat(boolean isShare, String text) {
        if (text == null) {
            return false;
        }
        int sep = text.indexOf('_');
        String uid = sep < 0 ? text : text.substring(0, sep);
        if (!uid.matches("[A-Z0-9]{20}")) {
            return false;
        }
        if (isShare) {
            return sep > 0 && sep < text.length() - 1;
        }
        return true;
    }

    /**
     * Reverses the share token made in DeviceManager: Base64 decode, then EncryptUtils.DecryptAES,
     * giving "uid_code". Anything that does not decode gives "".
     */
    public static String decodeBase64(String text) {
        if (text == null) {
            return "";
        }
        byte[] plain;
        try {
            plain = EncryptUtils.DecryptAES(Base64.decode(text.trim(), Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return "";
        }
        return plain == null ? "" : new String(plain);
    }
}
