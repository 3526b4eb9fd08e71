/* Stand-in for the host's SDK (authentication API): body of the checkOtp action. */
package com.teltatec.sdk.api.authn.model.action;

public class CheckOtp {
    private String otp;

    public CheckOtp() {
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
