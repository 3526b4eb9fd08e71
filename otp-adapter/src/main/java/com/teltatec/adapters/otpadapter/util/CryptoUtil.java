package com.teltatec.adapters.otpadapter.util;

import org.shaded.otpadapter.apache.commons.codec.binary.Hex;

/**
 * Utility class that can be used to construct shared secrets and nonces for use in adapter communications.
 */
public class CryptoUtil {
    /**
     * Generate a Adapter to Adapter secret using the random IDGenerator.
     * @return hex encoded secret
     */
    public static String generateAdapterSecret() {
        // 20 random bytes hex-encode to a 40-character lowercase string, two characters per byte.
        return Hex.encodeHexString(IDGenerator.generateBytes(20));
    }

    /**
     * Generate a nonce using the random IDGenerator.
     * @return nonce
     */
    public static String generateNonce() {
        // Same size and encoding as the adapter secret: 20 bytes give 40 hex characters.
        return Hex.encodeHexString(IDGenerator.generateBytes(20));
    }
}
