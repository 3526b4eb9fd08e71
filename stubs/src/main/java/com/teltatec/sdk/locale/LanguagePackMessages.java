/* Stand-in for the host's SDK: the texts of a language pack (resource bundle) for a locale. */
package com.teltatec.sdk.locale;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LanguagePackMessages {

    private final ResourceBundle bundle;

    public LanguagePackMessages(String bundleName, Locale locale) {
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(bundleName, locale);
        } catch (MissingResourceException e) {
            found = null;
        }
        this.bundle = found;
    }

    /** The text of that key, or null when the bundle or the key is missing. */
    public String getMessage(String key) {
        if (bundle == null || key == null || !bundle.containsKey(key)) {
            return null;
        }
        return bundle.getString(key);
    }
}
