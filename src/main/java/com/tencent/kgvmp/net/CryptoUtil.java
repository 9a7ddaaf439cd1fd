package com.tencent.kgvmp.net;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ids and digests of the transceiver tasks.
 */
public class CryptoUtil {

    /** A random UUID text (hex and '-', so it also serves as a DNS label). */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /** Lower-case hex MD5 (32 chars); "" if the digest is not available. */
    public static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Base64 (no line breaks) of HMAC-SHA256(data) under key; "" on failure. */
    public static String hmacSha256Base64(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
