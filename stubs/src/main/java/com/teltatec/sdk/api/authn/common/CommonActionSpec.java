/* Stand-in for the host's SDK (authentication API): the actions shared by all plug-ins. */
package com.teltatec.sdk.api.authn.common;

import com.teltatec.sdk.api.authn.model.action.CheckOtp;
import com.teltatec.sdk.api.authn.model.action.SelectDevice;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;

public final class CommonActionSpec {
    public static final AuthnActionSpec<SelectDevice> SELECT_DEVICE = new AuthnActionSpec.Builder<SelectDevice>()
            .id("selectDevice").modelClass(SelectDevice.class)
            .error(CommonErrorSpec.INVALID_REQUEST).error(CommonErrorSpec.VALIDATION_ERROR)
            .errorDetail(CommonErrorDetailSpec.INVALID_DEVICE).build();

    public static final AuthnActionSpec<CheckOtp> CHECK_OTP = new AuthnActionSpec.Builder<CheckOtp>()
            .id("checkOtp").modelClass(CheckOtp.class)
            .error(CommonErrorSpec.INVALID_REQUEST).errorDetail(CommonErrorDetailSpec.INVALID_OTP).build();

    /** The actions below take no model: their body is {} or empty. */
    public static final AuthnActionSpec<Void> RESEND_OTP = new AuthnActionSpec.Builder<Void>()
            .id("resendOtp").build();

    public static final AuthnActionSpec<Void> CONTINUE_AUTHENTICATION = new AuthnActionSpec.Builder<Void>()
            .id("continueAuthentication").build();

    public static final AuthnActionSpec<Void> CANCEL_AUTHENTICATION = new AuthnActionSpec.Builder<Void>()
            .id("cancelAuthentication").build();

    private CommonActionSpec() {
    }
}
