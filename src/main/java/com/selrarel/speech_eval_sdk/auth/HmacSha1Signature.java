/*
 * Computes an HMAC-SHA1 over the data text keyed by the secret's bytes, both encoded with the
 * platform default charset, and returns null if the Mac can't be obtained.
 */
package com.selrarel.speech_eval_sdk.auth;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Signature {

    public static byte[] calculateRFC2104HMAC(String data, String secret) {
        final String algorithm = "HmacSHA1";
        Mac mac = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), algorithm);
            mac = Mac.getInstance(algorithm);
            mac.init(secretKey);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] bytes = null;
        if(mac != null){
            bytes = mac.doFinal(data.getBytes());
        }
        return bytes;
    }
}
