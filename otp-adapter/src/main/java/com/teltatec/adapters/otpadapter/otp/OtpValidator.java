package com.teltatec.adapters.otpadapter.otp;

import org.shaded.otpadapter.apache.commons.lang3.StringUtils;

/**
 * Used to support calculation of HOTP redemption strings.
 *
 */
public final class OtpValidator {

    private OtpValidator() { }

    /**
     * A simple test to determine if the current OTP is the expected OTP. The
     * implementation assumes that OTPs can be a fixed length and/or have leading
     * zeros in the OTP. The incorrect OTP will return false.
     *
     * @param expectedOtp
     *            The OTP that is expected.
     * @param currentOtp
     *            The current OTP that was provided.
     * @return True if the current OTP matches the expected OTP and false if they
     *         don't match.
     */
    public static boolean isValidOtp(final String expectedOtp, final String currentOtp) {
        // The comparison is exact string equality, so leading zeros count and "012345" does not
        // match "12345". A blank submission is always rejected, even if the expected value is
        // blank too.
        return StringUtils.isNotBlank(currentOtp) && expectedOtp.equals(currentOtp);
    }

}
