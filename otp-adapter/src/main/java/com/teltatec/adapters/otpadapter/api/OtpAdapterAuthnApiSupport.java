/*
 * Adapts the SDK authentication-API helper to the adapter's four states: device selection
 * required, OTP required, OTP verified and MFA failed. Incoming posts are validated against the
 * actions of the state the flow is in. They are then classified by comparing their action id with
 * SDK action ids. Each response fills a state model, wraps it in an authn state for the request
 * and writes it through the same helper. The static status-to-spec map is shared by validation and
 * getAuthnStateSpecs.
 */
package com.teltatec.adapters.otpadapter.api;

import com.teltatec.sdk.api.authn.common.CommonActionSpec;
import com.teltatec.sdk.api.authn.common.CommonStateSpec;
import com.teltatec.sdk.api.authn.model.AuthnState;
import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.ResourceRef;
import com.teltatec.sdk.api.authn.model.state.DeviceSelectionRequired;
import com.teltatec.sdk.api.authn.model.state.MfaFailed;
import com.teltatec.sdk.api.authn.model.state.OtpRequired;
import com.teltatec.sdk.api.authn.model.state.OtpVerified;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Facade over AuthnApiSupport that provides the authentication API
 * methods needed by the adapter.
 */
public class OtpAdapterAuthnApiSupport {

    /**
     * Keyed by each spec's status string; a LinkedHashMap keeps insertion order, so
     * getAuthnStateSpecs lists states in the order registered below.
     */
    private static final Map<String, AuthnStateSpec<?>> STATE_SPEC_MAP = new LinkedHashMap<>();

    static {
        STATE_SPEC_MAP.put(StateSpec.DEVICE_SELECTION_REQUIRED.getStatus(), StateSpec.DEVICE_SELECTION_REQUIRED);
        STATE_SPEC_MAP.put(StateSpec.OTP_REQUIRED.getStatus(), StateSpec.OTP_REQUIRED);
        STATE_SPEC_MAP.put(CommonStateSpec.OTP_VERIFIED.getStatus(), CommonStateSpec.OTP_VERIFIED);
        STATE_SPEC_MAP.put(CommonStateSpec.MFA_FAILED.getStatus(), CommonStateSpec.MFA_FAILED);
    }

    private final AuthnApiSupport authnApiSupport;

    /**
     * Each instance uses the SDK's default helper, obtained once here.
     */
    public OtpAdapterAuthnApiSupport() {
        this.authnApiSupport = AuthnApiSupport.getDefault();
    }

    /**
     * The status must be a key of STATE_SPEC_MAP; otherwise the lookup in
     * getExpectedActionIdToModelMapping yields null and the getActions call throws a
     * NullPointerException.
     */
    public boolean isValidOtpAdapterAuthnApiPost(HttpServletRequest req, HttpServletResponse resp, String status)
            throws IOException {
        return this.authnApiSupport.isValidAuthnApiPostRequest(req, resp, getExpectedActionIdToModelMapping(status));
    }

    /**
     * Each is* check compares the request's action id with one SDK action id; because equals is
     * called on the constant, a null action id gives false instead of throwing.
     */
    public boolean isSelectDeviceRequest(HttpServletRequest req) {
        return CommonActionSpec.SELECT_DEVICE.getId().equals(authnApiSupport.getActionId(req));
    }

    public boolean isCheckOtpRequest(HttpServletRequest req) {
        return CommonActionSpec.CHECK_OTP.getId().equals(authnApiSupport.getActionId(req));
    }

    public boolean isResendOtpRequest(HttpServletRequest req) {
        return CommonActionSpec.RESEND_OTP.getId().equals(authnApiSupport.getActionId(req));
    }

    public boolean isContinueAuthenticationRequest(HttpServletRequest req) {
        return CommonActionSpec.CONTINUE_AUTHENTICATION.getId().equals(authnApiSupport.getActionId(req));
    }

    public boolean isCancelAuthnRequest(HttpServletRequest req) {
        return CommonActionSpec.CANCEL_AUTHENTICATION.getId().equals(authnApiSupport.getActionId(req));
    }

    public void writeDeviceSelectionRequiredResponse(HttpServletRequest req, HttpServletResponse resp, String username,
                                                     List<MaskedDevice> maskedDevices) throws IOException {
        // The model's user is the adapter's own User subclass, carrying only the username.
        CustomDeviceSelectionRequired<MaskedDevice> model = new CustomDeviceSelectionRequired<>();

        User user = new User();
        user.setUsername(username);

        model.setUser(user);
        model.setDevices(maskedDevices);

        AuthnState<DeviceSelectionRequired<? extends Device, com.teltatec.sdk.api.authn.model.User>> authnState = authnApiSupport
                .makeAuthnState(req, StateSpec.DEVICE_SELECTION_REQUIRED, model);
        
        authnApiSupport.writeAuthnStateResponse(req, resp, authnState);
    }

    /**
     * Unlike the selection response, this records the device the OTP went to through
     * selectedDeviceRef. The OTP_REQUIRED spec also carries the select-device and resend actions.
     */
    public void writeOtpRequiredResponse(HttpServletRequest req, HttpServletResponse resp, String username,
                                         List<MaskedDevice> maskedDevices, ResourceRef selectedDeviceRef) throws IOException {
        CustomOtpRequired<MaskedDevice> model = new CustomOtpRequired<>();

        model.setSelectedDeviceRef(selectedDeviceRef);
        model.setDevices(maskedDevices);

        User user = new User();
        user.setUsername(username);
        model.setUser(user);

        AuthnState<OtpRequired<? extends Device, com.teltatec.sdk.api.authn.model.User>> authnState = authnApiSupport
                .makeAuthnState(req, StateSpec.OTP_REQUIRED, model);

        authnApiSupport.writeAuthnStateResponse(req, resp, authnState);
    }

    public void writeOtpVerifiedResponse(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // A freshly created model with no fields set; only the state spec marks the outcome.
        OtpVerified model = new OtpVerified();

        AuthnState<OtpVerified> authnState = authnApiSupport
                .makeAuthnState(req, CommonStateSpec.OTP_VERIFIED, model);
        authnApiSupport.writeAuthnStateResponse(req, resp, authnState);
    }

    /**
     * The code, message and userMessageKey are copied into the model as given, without checks.
     */
    public void writeMfaFailedResponse(HttpServletRequest req, HttpServletResponse resp, String code, String message,
            String userMessageKey) throws IOException {
        MfaFailed model = new MfaFailed();

        model.setCode(code);
        model.setMessage(message);
        model.setUserMessageKey(userMessageKey);

        AuthnState<MfaFailed> authnState = authnApiSupport.makeAuthnState(req,
                CommonStateSpec.MFA_FAILED, model);

        authnApiSupport.writeAuthnStateResponse(req, resp, authnState);
    }

    /**
     * Returns the state specs supported by the adapter.
     */
    public static List<AuthnStateSpec<?>> getAuthnStateSpecs() {
        // Returns a new list on each call, so callers can change it without touching the shared
        // map.
        return new ArrayList<>(STATE_SPEC_MAP.values());
    }

    /**
     * Create action id to model mapping.
     *
     * @param status
     *            State, DEVICE_SELECTION_REQUIRED, OTP_REQUIRED, etc
     * @return action id to model mapping
     */
    private Map<String, Class<?>> getExpectedActionIdToModelMapping(String status) {
        // For OTP_REQUIRED, the mapping includes the select-device and resend-OTP actions added in
        // StateSpec. Each action id maps to its model class, and a later action with the same id
        // replaces an earlier one.
        Map<String, Class<?>> actionIdToModelMapping = new HashMap<>();
        AuthnStateSpec<?> authnStateSpec = STATE_SPEC_MAP.get(status);
        authnStateSpec.getActions().forEach(action -> {
            actionIdToModelMapping.put(action.getId(), action.getModelClass());
        });

        return actionIdToModelMapping;
    }

}
