/* Stand-in for the host's SDK (authentication API): carries an error to answer an API request with. */
package com.teltatec.sdk.api.authn.exception;

import com.teltatec.sdk.api.authn.model.AuthnError;

public class AuthnErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient AuthnError validationError;

    public AuthnErrorException(AuthnError validationError) {
        super(validationError == null ? null : validationError.getMessage());
        this.validationError = validationError;
    }

    public AuthnError getValidationError() {
        return validationError;
    }
}
