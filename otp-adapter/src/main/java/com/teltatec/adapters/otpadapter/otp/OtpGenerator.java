package com.teltatec.adapters.otpadapter.otp;

import com.teltatec.util.otp.HOTP;
import com.teltatec.util.otp.HexEncodedHOTPMovingFactor;
import com.teltatec.util.otp.HmacSha1SecretKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.shaded.otpadapter.apache.commons.codec.binary.Hex;

/**
 * Used to support generation of HOTP redemption strings.
 *
 */
public final class OtpGenerator {

    private OtpGenerator() { }

    /**
     * Generate a HMAC-Based One Time authentication code.
     *
     * @param secret
     *            A byte[] representing the Shared Secret for the Shared
     *            Secret/One Time Password(OTP) algorithm.
     * @param movingFactor
     *            A byte[]. This value moves forward after each use.
     * @param codeLength
     *            The number of code digits to return in the string
     * @return The generated OTP String
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     */
    public static String generateOtp(byte[] secret, byte[] movingFactor, int codeLength) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // The moving factor bytes are passed to HOTP as a hex string, so {0x00, 0x01} becomes
        // "0001".
        String hexEncodedMovingFactorStr = Hex.encodeHexString(movingFactor);

        HexEncodedHOTPMovingFactor hexEncodedHOTPMovingFactor = new HexEncodedHOTPMovingFactor(hexEncodedMovingFactorStr);

        // The same secret and moving factor always give the same code, so the moving factor has to
        // change for each new OTP.
        HmacSha1SecretKey hmacSha1SecretKey = HmacSha1SecretKey.fromBytes(secret);

        // The code length sets the number of digits in the returned string.
        return HOTP.generateOTP(hmacSha1SecretKey, hexEncodedHOTPMovingFactor, codeLength);

    }

}
