package com.teltatec.adapters.otpadapter.api;

import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.state.DeviceSelectionRequired;

/**
 * Device selection model that exposes the adapter's own User type.
 */
public class CustomDeviceSelectionRequired<D extends Device>
        extends DeviceSelectionRequired<D, com.teltatec.sdk.api.authn.model.User> {

    /**
     * Narrows the return type to the adapter's User. If a plain SDK User was set, the cast throws
     * ClassCastException.
     */
    @Override
    public User getUser() {
        return (User) super.getUser();
    }
}
