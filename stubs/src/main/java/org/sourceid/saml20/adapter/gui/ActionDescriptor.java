/* Stand-in for the host's SDK: an action button of a configuration screen. */
package org.sourceid.saml20.adapter.gui;

import org.sourceid.saml20.adapter.conf.Configuration;

public class ActionDescriptor {

    private final String name;
    private final String description;
    private final Action action;

    public ActionDescriptor(String name, String description, Action action) {
        this.name = name;
        this.description = description;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Action getAction() {
        return action;
    }

    /** Runs against the saved configuration and answers a text to show. */
    public interface Action {

        String actionInvoked(Configuration configuration);
    }
}
