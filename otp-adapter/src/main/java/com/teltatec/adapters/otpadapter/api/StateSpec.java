package com.teltatec.adapters.otpadapter.api;

import com.teltatec.sdk.api.authn.common.CommonActionSpec;
import com.teltatec.sdk.api.authn.common.CommonStateSpec;
import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.state.DeviceSelectionRequired;
import com.teltatec.sdk.api.authn.model.state.OtpRequired;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

/**
 * State specification for the OTP Adapter. Defined here instead of
 * {@link CommonStateSpec} since {@link CustomDeviceSelectionRequired} is not
 * defined in the SDK.
 */
public class StateSpec {
    /**
     * DEVICE_SELECTION_REQUIRED template used by collaborative authentication.
     */
    public static final AuthnStateSpec<DeviceSelectionRequired<? extends Device, com.teltatec.sdk.api.authn.model.User>> DEVICE_SELECTION_REQUIRED = new AuthnStateSpec.Builder()
            .template(CommonStateSpec.DEVICE_SELECTION_REQUIRED, CustomDeviceSelectionRequired.class).build();

    /**
     * OTP_REQUIRED template used by collaborative authentication.
     */
    public static final AuthnStateSpec<OtpRequired<? extends Device, com.teltatec.sdk.api.authn.model.User>> OTP_REQUIRED = new AuthnStateSpec.Builder()
            .template(CommonStateSpec.OTP_REQUIRED, CustomOtpRequired.class).action(ActionSpec.SELECT_DEVICE)
            .action(CommonActionSpec.RESEND_OTP).build();
}
