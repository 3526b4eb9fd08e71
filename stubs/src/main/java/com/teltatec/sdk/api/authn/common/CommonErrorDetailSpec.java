/* Stand-in for the host's SDK (authentication API): the error details shared by all plug-ins. */
package com.teltatec.sdk.api.authn.common;

import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;

public final class CommonErrorDetailSpec {
    public static final AuthnErrorDetailSpec INVALID_OTP = new AuthnErrorDetailSpec(
            "INVALID_OTP", "The one-time passcode is not valid.", "authn.api.invalid.otp");
    public static final AuthnErrorDetailSpec INVALID_DEVICE = new AuthnErrorDetailSpec(
            "INVALID_DEVICE", "The selected device is not valid.", "authn.api.invalid.device");
    public static final AuthnErrorDetailSpec OTP_ATTEMPTS_LIMIT = new AuthnErrorDetailSpec(
            "OTP_ATTEMPTS_LIMIT", "Too many one-time passcode attempts.", "authn.api.otp.attempts.limit");
    public static final AuthnErrorDetailSpec OTP_RESEND_LIMIT = new AuthnErrorDetailSpec(
            "OTP_RESEND_LIMIT", "The one-time passcode was resent too many times.", "authn.api.otp.resend.limit");

    private CommonErrorDetailSpec() {
    }
}
