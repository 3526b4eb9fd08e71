/*
 * Pairs an SDK error detail spec with a message key to describe one MFA failure. Both values are
 * set only by the constructor, which stores them without null checks. The nested Code enum names
 * the single failure reason, reaching the OTP attempt limit.
 */
package com.teltatec.adapters.otpadapter;

import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;

public class MfaFailure {
    public enum Code {
        /**
         * Maximum number of OTP attempts has been reached.
         */
        OTP_ATTEMPTS_LIMIT
    }

    private AuthnErrorDetailSpec authnErrorDetailSpec;
    private String errorMessageKey;

    public MfaFailure(AuthnErrorDetailSpec authnErrorDetailSpec, String errorMessageKey) {
        super();
        this.authnErrorDetailSpec = authnErrorDetailSpec;
        this.errorMessageKey = errorMessageKey;
    }

    public AuthnErrorDetailSpec getAuthnErrorDetailSpec() {
        return authnErrorDetailSpec;
    }

    public String getErrorMessageKey() {
        return errorMessageKey;
    }

}
