/* Stand-in for the host's SDK (authentication API): body of the selectDevice action. */
package com.teltatec.sdk.api.authn.model.action;

import com.teltatec.sdk.api.authn.model.ResourceRef;

public class SelectDevice {
    private ResourceRef deviceRef;

    public SelectDevice() {
    }

    public ResourceRef getDeviceRef() {
        return deviceRef;
    }

    public void setDeviceRef(ResourceRef deviceRef) {
        this.deviceRef = deviceRef;
    }
}
