/* Stand-in for the host's SDK (authentication API): an error detail, with the message key of its
   text for the user. */
package com.teltatec.sdk.api.authn.spec;

import com.teltatec.sdk.api.authn.model.AuthnErrorDetail;

public class AuthnErrorDetailSpec {
    private final String code;
    private final String message;
    private final String userMessageKey;

    public AuthnErrorDetailSpec(String code, String message, String userMessageKey) {
        this.code = code;
        this.message = message;
        this.userMessageKey = userMessageKey;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getUserMessageKey() {
        return userMessageKey;
    }

    /**
     * A new detail with this code and message; the caller sets the user message.
     */
    public AuthnErrorDetail makeInstance() {
        AuthnErrorDetail detail = new AuthnErrorDetail();
        detail.setCode(code);
        detail.setMessage(message);
        return detail;
    }
}
