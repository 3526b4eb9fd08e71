/* Stand-in for the host's SDK (authentication API): one detail of an error answer. */
package com.teltatec.sdk.api.authn.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"code", "message", "userMessage"})
public class AuthnErrorDetail {
    private String code;
    private String message;
    private String userMessage;

    public AuthnErrorDetail() {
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

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
