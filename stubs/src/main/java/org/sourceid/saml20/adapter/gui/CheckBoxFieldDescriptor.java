/* Stand-in for the host's SDK: a check box, stored as "true" or "false". */
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {

    public CheckBoxFieldDescriptor(String name, String description) {
        super(name, description);
    }

    public void setDefaultValue(boolean defaultValue) {
        setDefaultValue(String.valueOf(defaultValue));
    }
}
