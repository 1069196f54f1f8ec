package com.peltanix.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5Padding with a fixed app key and IV, used for the device share token.
 * Both methods return null when the data cannot be processed.
 */
public class EncryptUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "PltxShareToken16".getBytes(UTF_8);
    private static final byte[] IV = "PltxShareIv#0016".getBytes(UTF_8);

    private EncryptUtils() {
    }

    public static byte[] EncryptAES(byte[] plain) {
        return crypt(Cipher.ENCRYPT_MODE, plain);
    }

    public static byte[] DecryptAES(byte[] encrypted) {
        return crypt(Cipher.DECRYPT_MODE, encrypted);
    }

    private static byte[] crypt(int mode, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
