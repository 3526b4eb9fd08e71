/*
 * Looks up localized text from a named resource bundle, using the locale that LocaleUtil derives
 * from the request. getMessage is the core path, and two shortcuts fill in the OTP adapter or
 * authn API bundle name. Each lookup builds a new LanguagePackMessages for that locale.
 */
package com.teltatec.adapters.otpadapter.util;

import com.teltatec.locale.LocaleUtil;
import com.teltatec.sdk.locale.LanguagePackMessages;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Support class that can pull messages from a specific language bundle.
 */
public class LanguagePackMessagesSupport {
    public static String OTP_ADAPTER_MESSAGES = "pingfederate-otp-adapter-messages";
    public static String AUTHN_API_MESSAGES = "authn-api-messages";

    public static String getOtpAdapterMessage(HttpServletRequest req, String key) {
        return getMessage(req, OTP_ADAPTER_MESSAGES, key);
    }

    public static String getAuthnApiMessage(HttpServletRequest req, String key) {
        return getMessage(req, AUTHN_API_MESSAGES, key);
    }

    /**
     * The result is never null: when the bundle has no entry, the key comes back, e.g. a missing
     * "otp.title" yields "otp.title".
     */
    public static String getMessage(HttpServletRequest req, String resourceBundleBaseName, String key) {
        LanguagePackMessages lpm = getLanguagePackMessages(req, resourceBundleBaseName);
        String message = lpm.getMessage(key);
        // fall back to the key itself
        if(message == null) {
            message = key;
        }

        return message;
    }

    /**
     * Gives the same result as getLanguagePackMessages called with OTP_ADAPTER_MESSAGES.
     */
    public static LanguagePackMessages getOtpAdapterMessages(HttpServletRequest req) {
        Locale userLocale = LocaleUtil.getUserLocale(req);
        return new LanguagePackMessages(OTP_ADAPTER_MESSAGES, userLocale);
    }

    public static LanguagePackMessages getLanguagePackMessages(HttpServletRequest req, String resourceBundleBaseName) {
        Locale userLocale = LocaleUtil.getUserLocale(req);
        return new LanguagePackMessages(resourceBundleBaseName, userLocale);
    }
}
