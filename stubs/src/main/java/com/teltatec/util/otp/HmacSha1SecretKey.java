/* Stand-in for the host's SDK: an HMAC-SHA1 key for HOTP. */
package com.teltatec.util.otp;

import javax.crypto.spec.SecretKeySpec;

public class HmacSha1SecretKey {

    private final SecretKeySpec key;

    private HmacSha1SecretKey(byte[] bytes) {
        this.key = new SecretKeySpec(bytes, "HmacSHA1");
    }

    public static HmacSha1SecretKey fromBytes(byte[] bytes) {
        return new HmacSha1SecretKey(bytes);
    }

    SecretKeySpec getKey() {
        return key;
    }
}
