/* Stand-in for the host's SDK (authentication API): the errors shared by all plug-ins. */
package com.teltatec.sdk.api.authn.common;

import com.teltatec.sdk.api.authn.spec.AuthnErrorSpec;

public final class CommonErrorSpec {
    public static final AuthnErrorSpec INVALID_REQUEST =
            new AuthnErrorSpec("INVALID_REQUEST", "The request is not valid.");
    public static final AuthnErrorSpec VALIDATION_ERROR =
            new AuthnErrorSpec("VALIDATION_ERROR", "One or more validation errors occurred.");
    public static final AuthnErrorSpec REQUEST_FAILED =
            new AuthnErrorSpec("REQUEST_FAILED", "The request could not be completed.");

    private CommonErrorSpec() {
    }
}
