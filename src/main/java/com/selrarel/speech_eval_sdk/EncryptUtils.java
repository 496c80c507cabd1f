/*
 * Wraps Android Base64 and javax.crypto to encrypt strings with a caller-supplied AES key, and
 * also computes an MD5 hex digest. encrypt turns UTF-8 text into AES ciphertext and then into
 * Base64 without line breaks. decrypt undoes those steps in reverse order, so a value round-trips
 * only when both sides use the same key string. Failures in either direction are logged and
 * returned as null rather than thrown.
 */
package com.selrarel.speech_eval_sdk;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    private static final String TAG = "EncryptUtils";
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    private static void logError(String tag, Exception e) {
        e.printStackTrace();
        Log.e(TAG, tag + "---->" + e);
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String KEY, String content) {
        try {
            byte[] bytes = base64Decode(content);
            // The key bytes are the UTF-8 encoding of KEY, so that encoding must be 16, 24 or 32
            // bytes long for AES; any other length makes init fail and the method return null.
            SecretKeySpec k = new SecretKeySpec(KEY.getBytes(CHARSET), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, k);
            bytes = cipher.doFinal(bytes);
            return new String(bytes, CHARSET);
        } catch (Exception e) {
            logError("decrypt", e);
            return null;
        }
    }

    public static String encrypt(String KEY, String data) {
        try {
            SecretKeySpec k = new SecretKeySpec(KEY.getBytes(CHARSET), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, k);
            byte[] byteData = cipher.doFinal(data.getBytes(CHARSET));
            return base64Encode(byteData);
        } catch (Exception e) {
            logError("encrypt", e);
            return null;
        }
    }

    /**
     * MD5 加密，32位小写
     */
    public static String md5(String content) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(content.getBytes());
            byte[] byteArray = md5.digest();

            StringBuilder md5StrBuff = new StringBuilder();

            for (byte b : byteArray) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting,
                // and the padding turns 10 into 0a, so each byte adds exactly two hex characters
                // and the digest is 32 characters long.
                String hex = Integer.toHexString(b & 0xFF);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                md5StrBuff.append(hex);
            }

            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when the platform offers no MD5 implementation; callers then get an empty
        // string instead of a digest.
        return "";
    }
}
