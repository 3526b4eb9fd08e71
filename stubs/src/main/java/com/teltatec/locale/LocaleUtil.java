/* Stand-in for the host's SDK: the user's locale. */
package com.teltatec.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleUtil {

    public static Locale getUserLocale(HttpServletRequest req) {
        return req.getLocale();
    }
}
