/*
 * Works out which step of the OTP flow a servlet request represents and renders the HTML page for
 * each step. The is* methods read request parameters named by TemplateParameter, and each render
 * method passes those same names to its template, so the forms it produces post back fields the
 * is* methods recognise. Every page also receives the localised messages and the resume path taken
 * from the adapter input parameters. The device-type message key map is shared by all render
 * calls.
 */
package com.teltatec.adapters.otpadapter.template;

import com.teltatec.adapters.otpadapter.api.MaskedDevice;
import com.teltatec.adapters.otpadapter.util.LanguagePackMessagesSupport;
import com.teltatec.sdk.locale.LanguagePackMessages;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Template rendering support.
 */
public class OtpAdapterTemplateSupport {

    private static final String DEVICE_SELECTION_TEMPLATE = "otp.adapter.device.selection.template.html";
    private static final String OTP_REQUIRED_TEMPLATE = "otp.adapter.otp.required.template.html";
    private static final String OTP_VERIFIED_TEMPLATE = "otp.adapter.otp.verified.template.html";
    private static final String MFA_FAILED_TEMPLATE = "otp.adapter.mfa.failed.template.html";

    /**
     * Maps device types to message keys so the templates can label each device. It is set once in
     * the constructor and reused on every render.
     */
    private final Map<String, String> deviceTypeToMessageKeyMap;

    /**
     * Constructor.
     *
     * @param deviceTypeToMessageKeyMap map of device type to message key.
     */
    public OtpAdapterTemplateSupport(final Map<String, String> deviceTypeToMessageKeyMap) {
        this.deviceTypeToMessageKeyMap = deviceTypeToMessageKeyMap;
    }

    public boolean isSelectDeviceRequest(final HttpServletRequest req) {
        // Only the presence of "selected.device.id" matters, so an empty value still counts as a
        // device selection.
        return req.getParameter(TemplateParameter.SELECTED_DEVICE_ID.toString()) != null;
    }

    public boolean isCheckOtpRequest(final HttpServletRequest req) {
        return req.getParameter(TemplateParameter.OTP.toString()) != null;
    }

    public boolean isCancelAuthnRequest(final HttpServletRequest req) {
        // Boolean.parseBoolean returns true only for "true", in any letter case, so a missing
        // parameter or any other value reads as false.
        return Boolean.parseBoolean(req.getParameter(TemplateParameter.CANCEL_AUTHENTICATION.toString()));
    }

    public boolean isContinueAuthenticationRequest(final HttpServletRequest req) {
        return Boolean.parseBoolean(req.getParameter(TemplateParameter.CONTINUE_AUTHENTICATION.toString()));
    }

    public boolean isResendOtpRequest(final HttpServletRequest req) {
        return Boolean.parseBoolean(req.getParameter(TemplateParameter.RESEND_OTP.toString()));
    }

    public void renderDeviceSelectionTemplate(final HttpServletRequest req, final HttpServletResponse resp,
            final Map<String, Object> inParameters, final List<MaskedDevice> maskedDevices)
            throws TemplateRendererUtilException {

        // A new map is built on each call, so template parameters never carry over between
        // renders.
        final Map<String, Object> params = new HashMap<>();

        final LanguagePackMessages languagePackMessages = LanguagePackMessagesSupport.getOtpAdapterMessages(req);
        params.put("languagePackMessages", languagePackMessages);

        params.put("devices", maskedDevices);
        params.put("deviceTypeToMessageKeyMap", deviceTypeToMessageKeyMap);
        // The resume path is read from the adapter input parameters, and the template gets null if
        // that key is absent.
        params.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
        // The form field names are passed to the template so the page's inputs match what
        // isCancelAuthnRequest and isSelectDeviceRequest read.
        params.put("cancelAuthentication", TemplateParameter.CANCEL_AUTHENTICATION.toString());
        params.put("selectedDeviceId", TemplateParameter.SELECTED_DEVICE_ID.toString());

        TemplateRendererUtil.render(req, resp, DEVICE_SELECTION_TEMPLATE, params);
    }

    public void renderOtpRequiredTemplate(final HttpServletRequest req, final HttpServletResponse resp,
            final Map<String, Object> inParameters, final MaskedDevice maskedSelectedDevice)
            throws TemplateRendererUtilException {
        // Delegates with a null error message key, so the page is rendered without an error
        // message.
        renderOtpRequiredTemplate(req, resp, inParameters, maskedSelectedDevice, null);
    }

    public void renderOtpRequiredTemplate(final HttpServletRequest req, final HttpServletResponse resp,
            final Map<String, Object> inParameters, final MaskedDevice maskedSelectedDevice, final String errorMessageKey)
            throws TemplateRendererUtilException {

        final Map<String, Object> params = new HashMap<>();

        final LanguagePackMessages languagePackMessages = LanguagePackMessagesSupport.getOtpAdapterMessages(req);
        params.put("languagePackMessages", languagePackMessages);

        params.put("selectedDevice", maskedSelectedDevice);
        params.put("deviceTypeToMessageKeyMap", deviceTypeToMessageKeyMap);
        params.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
        params.put("cancelAuthentication", TemplateParameter.CANCEL_AUTHENTICATION.toString());
        params.put("selectedDeviceId", TemplateParameter.SELECTED_DEVICE_ID.toString());
        // These names let the page post a resend flag or an entered OTP, which isResendOtpRequest
        // and isCheckOtpRequest detect.
        params.put("resendOtp", TemplateParameter.RESEND_OTP.toString());
        params.put("otp", TemplateParameter.OTP.toString());
        // May be null, as it is when the four-argument overload is used.
        params.put("errorMessageKey", errorMessageKey);

        TemplateRendererUtil.render(req, resp, OTP_REQUIRED_TEMPLATE, params);
    }

    public void renderOtpVerifiedResponse(final HttpServletRequest req, final HttpServletResponse resp,
            final Map<String, Object> inParameters) throws TemplateRendererUtilException {

        final Map<String, Object> params = new HashMap<>();

        final LanguagePackMessages languagePackMessages = LanguagePackMessagesSupport.getOtpAdapterMessages(req);
        params.put("languagePackMessages", languagePackMessages);

        params.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
        // Only the continue parameter name is supplied, matching what
        // isContinueAuthenticationRequest reads.
        params.put("continueAuthentication", TemplateParameter.CONTINUE_AUTHENTICATION.toString());

        TemplateRendererUtil.render(req, resp, OTP_VERIFIED_TEMPLATE, params);
    }

    public void renderMfaFailedResponse(final HttpServletRequest req, final HttpServletResponse resp,
            final Map<String, Object> inParameters, final String errorMessageKey) throws TemplateRendererUtilException {

        final Map<String, Object> params = new HashMap<>();

        final LanguagePackMessages languagePackMessages = LanguagePackMessagesSupport.getOtpAdapterMessages(req);
        params.put("languagePackMessages", languagePackMessages);

        params.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
        params.put("cancelAuthentication", TemplateParameter.CANCEL_AUTHENTICATION.toString());
        // The caller chooses the message key, and the page receives only the cancel parameter name
        // as a form field.
        params.put("errorMessageKey", errorMessageKey);

        TemplateRendererUtil.render(req, resp, MFA_FAILED_TEMPLATE, params);
    }
}
