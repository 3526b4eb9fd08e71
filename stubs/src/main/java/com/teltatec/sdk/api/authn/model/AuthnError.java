/* Stand-in for the host's SDK (authentication API): the body of an error answer. */
package com.teltatec.sdk.api.authn.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"code", "message", "details"})
public class AuthnError {
    private String code;
    private String message;
    private List<AuthnErrorDetail> details;

    public AuthnError() {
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

    public List<AuthnErrorDetail> getDetails() {
        return details;
    }

    public void setDetails(List<AuthnErrorDetail> details) {
        this.details = details;
    }
}
