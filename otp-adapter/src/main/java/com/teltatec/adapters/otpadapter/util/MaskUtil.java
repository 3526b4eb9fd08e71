package com.teltatec.adapters.otpadapter.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaskUtil {

    private static final Pattern MASK_EMAIL_PATTERN = Pattern.compile("(\\w{1,2})[^@]*@(.*)");
    /**
     * For country code 1 keeps the first three and last two digits; for example "5551234567"
     * becomes "555*****67".
     */
    private static final Pattern MASK_NA_PHONE_PATTERN = Pattern.compile("(\\d{3}).*(\\d{2})");
    /**
     * Elsewhere keeps only the last two digits; input with fewer than two digits is returned
     * unchanged.
     */
    private static final Pattern MASK_WORLD_PHONE_PATTERN = Pattern.compile(".*(\\d{2})");

    /**
     * Mask the local part of an email address, keeping its first one or two characters and the domain.
     *
     * @param email the email address
     * @return the masked email address, or null if the email is null
     */
    public static String maskEmail(String email) {

        if (email == null) {
            return null;
        }

        Matcher matcher = MASK_EMAIL_PATTERN.matcher(email);
        return matcher.replaceAll("$1****@$2");
    }

    /**
     * Either argument being null gives null.
     */
    public static String maskPhone(String countryCode, String phone) {
        if (countryCode == null || phone == null) {
            return null;
        }
        String masked = null;
        if ("1".equals(countryCode)) {
            Matcher matcher = MASK_NA_PHONE_PATTERN.matcher(phone);
            masked = matcher.replaceAll("$1*****$2");
        } else {
            Matcher matcher = MASK_WORLD_PHONE_PATTERN.matcher(phone);
            masked = matcher.replaceAll("*******$1");
        }
        return masked;
    }
}
