/*
 * Holds one shared action spec built from the SDK's select-device template. It adds a
 * request-failed error and an OTP-resend-limit error detail, and StateSpec attaches it to the
 * OTP-required state.
 */
package com.teltatec.adapters.otpadapter.api;

import com.teltatec.sdk.api.authn.common.CommonActionSpec;
import com.teltatec.sdk.api.authn.common.CommonErrorDetailSpec;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.model.action.SelectDevice;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;

/**
 * Select-device action that can also report the OTP resend limit.
 */
public class ActionSpec {
    /**
     * Built once when the class loads, so every state using this action shares the same instance.
     */
    public static final AuthnActionSpec<SelectDevice> SELECT_DEVICE = new AuthnActionSpec.Builder()
            .template(CommonActionSpec.SELECT_DEVICE).error(CommonErrorSpec.REQUEST_FAILED)
            .errorDetail(CommonErrorDetailSpec.OTP_RESEND_LIMIT).build();
}
