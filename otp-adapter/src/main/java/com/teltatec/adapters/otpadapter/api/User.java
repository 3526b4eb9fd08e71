package com.teltatec.adapters.otpadapter.api;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Adapter user model. Only getId is overridden, to hide it from the generated spec. All other
 * members are inherited.
 */
public class User extends com.teltatec.sdk.api.authn.model.User {
    /**
     * The inherited getId() method is marked with the @Schema(hidden = true)
     * here so that the getId() method is hidden from the generated open api
     * spec.
     */
    @Override
    @Schema(hidden = true)
    public String getId() {
        return super.getId();
    }
}
