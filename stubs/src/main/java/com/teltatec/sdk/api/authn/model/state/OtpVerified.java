/* Stand-in for the host's SDK (authentication API): model of the OTP_VERIFIED state; it has no properties. */
package com.teltatec.sdk.api.authn.model.state;

public class OtpVerified {
    public OtpVerified() {
    }
}
