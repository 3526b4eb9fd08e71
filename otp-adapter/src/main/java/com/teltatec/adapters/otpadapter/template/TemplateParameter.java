/*
 * Names the request and template parameters of the OTP pages.
 */
package com.teltatec.adapters.otpadapter.template;

/**
 * Template parameter names.
 */
public enum TemplateParameter {
    SELECTED_DEVICE_ID,
    OTP,
    CONTINUE_AUTHENTICATION,
    CANCEL_AUTHENTICATION,
    RESEND_OTP;

    @Override
    public String toString() {
        // Lowercases the constant name and turns underscores into dots, so RESEND_OTP becomes
        // "resend.otp".
        return this.name().toLowerCase().replaceAll("_", ".");
    }
}
