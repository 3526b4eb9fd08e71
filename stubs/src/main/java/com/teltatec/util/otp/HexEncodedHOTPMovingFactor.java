/* Stand-in for the host's SDK: an HOTP moving factor given as hex digits. */
package com.teltatec.util.otp;

public class HexEncodedHOTPMovingFactor {

    private final byte[] bytes;

    public HexEncodedHOTPMovingFactor(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    byte[] getBytes() {
        return bytes;
    }
}
