/* Stand-in for the host's SDK: a choice of data store; the options come from a subclass. */
package org.sourceid.saml20.adapter.gui;

public class CustomSourceFieldDescriptor extends AbstractSelectionFieldDescriptor {

    public CustomSourceFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
