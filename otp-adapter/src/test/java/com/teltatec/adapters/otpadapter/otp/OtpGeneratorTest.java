/*
 * Checks the passcode generator against a fixed secret and counter, and the validator's comparison
 * rules.
 */
package com.teltatec.adapters.otpadapter.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class OtpGeneratorTest {

    private static final byte[] RFC_4226_SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    void generatesRfc4226Codes() throws Exception {
        // The counter is passed as eight bytes with the low byte last, here the value 1. The last
        // argument sets the code length, 6 or 8.
        byte[] counterOne = {0, 0, 0, 0, 0, 0, 0, 1};
        assertEquals("287082", OtpGenerator.generateOtp(RFC_4226_SECRET, counterOne, 6));
        assertEquals(8, OtpGenerator.generateOtp(RFC_4226_SECRET, counterOne, 8).length());
    }

    @Test
    void validatorRules() {
        // Only an exact match passes. A missing leading zero, a blank or one different digit
        // fails, so codes are compared as text, not as numbers.
        assertTrue(OtpValidator.isValidOtp("012345", "012345"));
        assertFalse(OtpValidator.isValidOtp("012345", "12345"));
        assertFalse(OtpValidator.isValidOtp("012345", " "));
        assertFalse(OtpValidator.isValidOtp("012345", "012346"));
    }
}
