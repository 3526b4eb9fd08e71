/* Stand-in for the host's SDK (authentication API): a device that can receive a one-time passcode. */
package com.teltatec.sdk.api.authn.model;

import java.io.Serializable;

public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String target;

    public Device() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
