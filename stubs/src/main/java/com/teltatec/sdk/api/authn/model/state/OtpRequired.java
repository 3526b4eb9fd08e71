/* Stand-in for the host's SDK (authentication API): model of the OTP_REQUIRED state. */
package com.teltatec.sdk.api.authn.model.state;

import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.ResourceRef;
import com.teltatec.sdk.api.authn.model.User;

import java.util.List;

public class OtpRequired<D extends Device, U extends User> {
    private List<D> devices;
    private ResourceRef selectedDeviceRef;
    private U user;

    public OtpRequired() {
    }

    public List<D> getDevices() {
        return devices;
    }

    public void setDevices(List<D> devices) {
        this.devices = devices;
    }

    public ResourceRef getSelectedDeviceRef() {
        return selectedDeviceRef;
    }

    public void setSelectedDeviceRef(ResourceRef selectedDeviceRef) {
        this.selectedDeviceRef = selectedDeviceRef;
    }

    public U getUser() {
        return user;
    }

    public void setUser(U user) {
        this.user = user;
    }
}
