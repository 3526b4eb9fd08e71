/*
 * Checks whether a string is a valid email address or phone number, using Commons Validator and
 * libphonenumber.
 */
package com.teltatec.adapters.otpadapter.util;

import com.shaded.otpadapter.google.i18n.phonenumbers.NumberParseException;
import com.shaded.otpadapter.google.i18n.phonenumbers.PhoneNumberUtil;
import com.shaded.otpadapter.google.i18n.phonenumbers.Phonenumber;

import org.shaded.otpadapter.apache.commons.validator.routines.EmailValidator;

public class ValidatorUtil {
    public static boolean isValidEmail(String string) {
        EmailValidator emailValidator = EmailValidator.getInstance();
        return emailValidator.isValid(string);
    }

    public static boolean isValidPhoneNumber(String string) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // With a null default region, the parser only accepts numbers that carry a leading '+'
            // and country code; anything else throws and yields false.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(string, null);
            return phoneNumberUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException ignored) {
            return false;
        }
    }
}
