/* Stand-in for the host's SDK (authentication API): model of the DEVICE_SELECTION_REQUIRED state. */
package com.teltatec.sdk.api.authn.model.state;

import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.User;

import java.util.List;

public class DeviceSelectionRequired<D extends Device, U extends User> {
    private List<D> devices;
    private U user;

    public DeviceSelectionRequired() {
    }

    public List<D> getDevices() {
        return devices;
    }

    public void setDevices(List<D> devices) {
        this.devices = devices;
    }

    public U getUser() {
        return user;
    }

    public void setUser(U user) {
        this.user = user;
    }
}
