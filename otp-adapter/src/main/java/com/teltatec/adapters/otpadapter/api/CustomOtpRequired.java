package com.teltatec.adapters.otpadapter.api;

import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.state.OtpRequired;

/**
 * OTP required model that exposes the adapter's own User type.
 */
public class CustomOtpRequired<D extends Device>
        extends OtpRequired<D, com.teltatec.sdk.api.authn.model.User> {

    /**
     * Narrows the return type to the adapter's User. The cast throws ClassCastException for a
     * plain SDK User.
     */
    @Override
    public User getUser() {
        return (User) super.getUser();
    }

}
