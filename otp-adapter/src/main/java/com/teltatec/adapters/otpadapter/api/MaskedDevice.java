/*
 * Copies an SDK device into a new instance for display, keeping its id and type and masking its
 * target. Email targets get email masking, and valid phone numbers are parsed for their country
 * code before phone masking. Any other target is kept unchanged.
 */
package com.teltatec.adapters.otpadapter.api;

import com.teltatec.adapters.otpadapter.util.MaskUtil;
import com.teltatec.adapters.otpadapter.util.ValidatorUtil;
import com.teltatec.sdk.api.authn.model.Device;
import com.shaded.otpadapter.google.i18n.phonenumbers.NumberParseException;
import com.shaded.otpadapter.google.i18n.phonenumbers.PhoneNumberUtil;
import com.shaded.otpadapter.google.i18n.phonenumbers.Phonenumber;

public class MaskedDevice extends Device {
    /**
     * Private so that instances can only be created by fromDevice, which always masks the target.
     */
    private MaskedDevice() {
    }

    public static MaskedDevice fromDevice(Device device) {
        MaskedDevice maskedDevice = new MaskedDevice();
        maskedDevice.setId(device.getId());
        maskedDevice.setType(device.getType());
        maskedDevice.setTarget(maskTarget(device.getTarget()));
        return maskedDevice;
    }

    private static String maskTarget(String target) {
        if (ValidatorUtil.isValidEmail(target)) {
            target = MaskUtil.maskEmail(target);
        } else if (ValidatorUtil.isValidPhoneNumber(target)) {
            try {
                // A null region means the number must carry its own international prefix; if
                // parsing fails, the catch leaves the target unmasked.
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(target, null);
                target = MaskUtil.maskPhone(String.valueOf(phoneNumber.getCountryCode()), target);
            } catch (NumberParseException e) {
                // fallback, return the target as is.
            }
        }
        return target;
    }

}
