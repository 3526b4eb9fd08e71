package com.teltatec.adapters.otpadapter.util;

import com.teltatec.sdk.api.authn.model.Device;

import java.io.Serializable;
import java.util.List;

/**
 * Data model for the set of available {@link Device}s that can be used to verify a one time password, along with
 * the preferred device.
 */
public class DeviceData implements Serializable {

    /**
     * Must hold Serializable elements for this object to serialize when stored in transactional
     * state.
     */
    private List<Device> devices;
    private Device preferredDevice;

    /**
     * Stores the list reference as given, so later changes to the caller's list show through this
     * object.
     */
    public DeviceData(List<Device> devices, Device preferredDevice) {
        this.devices = devices;
        this.preferredDevice = preferredDevice;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Device getPreferredDevice() {
        return preferredDevice;
    }
}
