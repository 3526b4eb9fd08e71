/* Stand-in for the host's SDK: a choice of notification publisher; the options come from a subclass. */
package org.sourceid.saml20.adapter.gui;

public class NotificationSenderFieldDescriptor extends AbstractSelectionFieldDescriptor {

    public NotificationSenderFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
