/* Stand-in for the host's SDK (authentication API): a reference to a resource by its id. */
package com.teltatec.sdk.api.authn.model;

import java.io.Serializable;

public class ResourceRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    public ResourceRef() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
