/*
 * Stores OTP flow state in TransactionalStateSupport: device data, the chosen device, a nonce,
 * attempt and resend counters, sent and verified flags, and a failure code. Each attribute has
 * get, set and remove methods that hand the stored request and response to the store, and the
 * getters cast the stored object back to its type. cleanup removes all of them together.
 */
package com.teltatec.adapters.otpadapter.util;

import com.teltatec.adapters.otpadapter.MfaFailure;
import com.teltatec.adapters.otpadapter.OTPIdpAdapter;
import com.teltatec.sdk.api.authn.model.ResourceRef;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.state.TransactionalStateSupport;

/**
 * Helper class for retrieving and setting values in the transactional state support store.
 */
public class TransactionalStateSupportHelper {

    /**
     * Every key starts with the OTPIdpAdapter class name, so the nonce, for example, is kept under
     * that name followed by ".nonce".
     */
    private static final String DEVICE_DATA = OTPIdpAdapter.class.getName() + ".deviceData";
    private static final String SELECTED_DEVICE_REF = OTPIdpAdapter.class.getName() + ".selectedDeviceRef";
    private static final String NONCE = OTPIdpAdapter.class.getName() + ".nonce";
    private static final String OTP_ATTEMPTS = OTPIdpAdapter.class.getName() + ".otpAttempts";
    private static final String OTP_SENT = OTPIdpAdapter.class.getName() + ".otpSent";
    private static final String OTP_RESENDS = OTPIdpAdapter.class.getName() + ".otpResends";
    private static final String OTP_VERIFIED = OTPIdpAdapter.class.getName() + ".otpVerified";
    private static final String MFA_FAILURE_CODE = OTPIdpAdapter.class.getName() + ".mfaFailureCode";

    /**
     * The request and response are fixed at construction, so an instance works only with the
     * request and response pair it was built with.
     */
    private HttpServletRequest req;
    private HttpServletResponse resp;
    private TransactionalStateSupport transactionalStateSupport;

    public TransactionalStateSupportHelper(HttpServletRequest req, HttpServletResponse resp, String resumePath) {
        this.req = req;
        this.resp = resp;
        // Each helper builds its own TransactionalStateSupport from the given resumePath.
        this.transactionalStateSupport = new TransactionalStateSupport(resumePath);
    }

    public void setDeviceData(DeviceData deviceData) {
        transactionalStateSupport.setAttribute(DEVICE_DATA, deviceData, req, resp);
    }

    public DeviceData getDeviceData() {
        // The cast expects the object that setDeviceData stored; anything else under this key
        // raises ClassCastException.
        return (DeviceData) transactionalStateSupport.getAttribute(DEVICE_DATA, req, resp);
    }

    public void removeDevices() {
        transactionalStateSupport.removeAttribute(DEVICE_DATA, req, resp);
    }

    public void setSelectedDeviceRef(ResourceRef selectedDeviceRef) {
        transactionalStateSupport.setAttribute(SELECTED_DEVICE_REF, selectedDeviceRef, req, resp);
    }

    public ResourceRef getSelectedDeviceRef() {
        return (ResourceRef) transactionalStateSupport.getAttribute(SELECTED_DEVICE_REF, req, resp);
    }

    public void removeSelectedDeviceRef() {
        transactionalStateSupport.removeAttribute(SELECTED_DEVICE_REF, req, resp);
    }

    public void setNonce(String nonce) {
        transactionalStateSupport.setAttribute(NONCE, nonce, req, resp);
    }

    public String getNonce() {
        return (String) transactionalStateSupport.getAttribute(NONCE, req, resp);
    }

    public void removeNonce() {
        transactionalStateSupport.removeAttribute(NONCE, req, resp);
    }

    /**
     * setOtpAttempts autoboxes its int into an Integer, and this cast relies on that.
     */
    public Integer getOtpAttempts() {
        return (Integer) transactionalStateSupport.getAttribute(OTP_ATTEMPTS, req, resp);
    }

    public void setOtpAttempts(int otpAttempts) {
        transactionalStateSupport.setAttribute(OTP_ATTEMPTS, otpAttempts, req, resp);
    }

    public void removeOtpAttempts() {
        transactionalStateSupport.removeAttribute(OTP_ATTEMPTS, req, resp);
    }

    public Boolean getOtpSent(String deviceId) {
        // Per-device keys append "." and the device id, e.g. device "d1" gives "<adapter
        // class>.otpSent.d1", so each device keeps its own sent flag.
        String name = OTP_SENT + "." + deviceId;
        return (Boolean) transactionalStateSupport.getAttribute(name, req, resp);
    }

    public void setOtpSent(boolean otpSent, String deviceId) {
        String name = OTP_SENT + "." + deviceId;
        transactionalStateSupport.setAttribute(name, otpSent, req, resp);
    }

    public void removeOtpSent(String deviceId) {
        String name = OTP_SENT + "." + deviceId;
        transactionalStateSupport.removeAttribute(name, req, resp);
    }

    /**
     * Resend counts use the same per-device key scheme, so a count stored for one device is not
     * read back for another.
     */
    public Integer getOtpResends(String deviceId) {
        String name = OTP_RESENDS + "." + deviceId;
        return (Integer) transactionalStateSupport.getAttribute(name, req, resp);
    }

    public void setOtpResends(int otpResends, String deviceId) {
        String name = OTP_RESENDS + "." + deviceId;
        transactionalStateSupport.setAttribute(name, otpResends, req, resp);
    }

    public void removeOtpResends(String deviceId) {
        String name = OTP_RESENDS + "." + deviceId;
        transactionalStateSupport.removeAttribute(name, req, resp);
    }

    public Boolean getOtpVerified() {
        return (Boolean) transactionalStateSupport.getAttribute(OTP_VERIFIED, req, resp);
    }

    public void setOtpVerified(boolean otpVerified) {
        transactionalStateSupport.setAttribute(OTP_VERIFIED, otpVerified, req, resp);
    }

    public void removeOtpVerified() {
        transactionalStateSupport.removeAttribute(OTP_VERIFIED, req, resp);
    }

    public MfaFailure.Code getMfaFailureCode() {
        return (MfaFailure.Code) transactionalStateSupport.getAttribute(MFA_FAILURE_CODE, req, resp);
    }

    public void setMfaFailureCode(MfaFailure.Code mfaFailureCode) {
        transactionalStateSupport.setAttribute(MFA_FAILURE_CODE, mfaFailureCode, req, resp);
    }

    public void removeMfaFailureCode() {
        transactionalStateSupport.removeAttribute(MFA_FAILURE_CODE, req, resp);
    }

    /**
     * Removes every stored attribute. Per-device sent flags and resend counts are removed only for
     * the ids passed, so an empty list leaves any existing per-device entries behind.
     */
    public void cleanup(List<String> deviceIds) {
        this.removeNonce();
        this.removeSelectedDeviceRef();
        this.removeDevices();
        this.removeOtpAttempts();
        deviceIds.forEach(deviceId -> {
            removeOtpSent(deviceId);
            removeOtpResends(deviceId);
        });
        this.removeOtpVerified();
        this.removeMfaFailureCode();
    }
}
