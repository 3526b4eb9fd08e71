/* Stand-in for the host's SDK (authentication API): the states shared by all plug-ins; each
   status is the constant's name. */
package com.teltatec.sdk.api.authn.common;

import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.User;
import com.teltatec.sdk.api.authn.model.state.DeviceSelectionRequired;
import com.teltatec.sdk.api.authn.model.state.MfaFailed;
import com.teltatec.sdk.api.authn.model.state.OtpRequired;
import com.teltatec.sdk.api.authn.model.state.OtpVerified;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

public final class CommonStateSpec {
    public static final AuthnStateSpec<DeviceSelectionRequired<? extends Device, ? extends User>> DEVICE_SELECTION_REQUIRED =
            new AuthnStateSpec.Builder<DeviceSelectionRequired<? extends Device, ? extends User>>()
                    .status("DEVICE_SELECTION_REQUIRED").modelClass(DeviceSelectionRequired.class)
                    .action(CommonActionSpec.SELECT_DEVICE).action(CommonActionSpec.CANCEL_AUTHENTICATION).build();

    public static final AuthnStateSpec<OtpRequired<? extends Device, ? extends User>> OTP_REQUIRED =
            new AuthnStateSpec.Builder<OtpRequired<? extends Device, ? extends User>>()
                    .status("OTP_REQUIRED").modelClass(OtpRequired.class)
                    .action(CommonActionSpec.CHECK_OTP).action(CommonActionSpec.CANCEL_AUTHENTICATION).build();

    public static final AuthnStateSpec<OtpVerified> OTP_VERIFIED = new AuthnStateSpec.Builder<OtpVerified>()
            .status("OTP_VERIFIED").modelClass(OtpVerified.class)
            .action(CommonActionSpec.CONTINUE_AUTHENTICATION).build();

    public static final AuthnStateSpec<MfaFailed> MFA_FAILED = new AuthnStateSpec.Builder<MfaFailed>()
            .status("MFA_FAILED").modelClass(MfaFailed.class)
            .action(CommonActionSpec.CANCEL_AUTHENTICATION).build();

    private CommonStateSpec() {
    }
}
