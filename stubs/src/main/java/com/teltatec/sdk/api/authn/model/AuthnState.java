/* Stand-in for the host's SDK (authentication API): a state to answer with: its status, its model
   and the ids of the actions it offers. */
package com.teltatec.sdk.api.authn.model;

import java.util.List;

public class AuthnState<M> {
    private String status;
    private M model;
    private List<String> actionIds;

    public AuthnState() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public M getModel() {
        return model;
    }

    public void setModel(M model) {
        this.model = model;
    }

    public List<String> getActionIds() {
        return actionIds;
    }

    public void setActionIds(List<String> actionIds) {
        this.actionIds = actionIds;
    }
}
