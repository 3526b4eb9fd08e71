/* Stand-in for the host's SDK: RFC 4226 HMAC-based one-time passwords. */
package com.teltatec.util.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public class HOTP {

    public static String generateOTP(HmacSha1SecretKey key, HexEncodedHOTPMovingFactor movingFactor, int digits)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key.getKey());
        byte[] hash = mac.doFinal(movingFactor.getBytes());
        // dynamic truncation: four bytes at the offset that the last nibble gives
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        long otp = binary % (long) Math.pow(10, digits);
        StringBuilder result = new StringBuilder(Long.toString(otp));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
