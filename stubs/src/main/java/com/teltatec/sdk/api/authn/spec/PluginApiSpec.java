/* Stand-in for the host's SDK (authentication API): the states a plug-in's API can answer with. */
package com.teltatec.sdk.api.authn.spec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginApiSpec {
    private final List<AuthnStateSpec<?>> states;

    public PluginApiSpec(List<AuthnStateSpec<?>> states) {
        this.states = Collections.unmodifiableList(new ArrayList<>(states));
    }

    public List<AuthnStateSpec<?>> getStates() {
        return states;
    }
}
