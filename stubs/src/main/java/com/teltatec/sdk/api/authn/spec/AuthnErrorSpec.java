/* Stand-in for the host's SDK (authentication API): an error that an action can answer with. */
package com.teltatec.sdk.api.authn.spec;

import com.teltatec.sdk.api.authn.model.AuthnError;

import java.util.ArrayList;

public class AuthnErrorSpec {
    private final String code;
    private final String message;

    public AuthnErrorSpec(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A new error with this code and message and an empty list of details.
     */
    public AuthnError makeInstance() {
        AuthnError error = new AuthnError();
        error.setCode(code);
        error.setMessage(message);
        error.setDetails(new ArrayList<>());
        return error;
    }
}
