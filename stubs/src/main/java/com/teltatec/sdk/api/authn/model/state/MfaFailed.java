/* Stand-in for the host's SDK (authentication API): model of the MFA_FAILED state. */
package com.teltatec.sdk.api.authn.model.state;

public class MfaFailed {
    private String code;
    private String message;
    private String userMessageKey;

    public MfaFailed() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUserMessageKey() {
        return userMessageKey;
    }

    public void setUserMessageKey(String userMessageKey) {
        this.userMessageKey = userMessageKey;
    }
}
