/* Stand-in for the host's SDK: a text field, optionally encrypted (masked) on the screen. */
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {

    private final boolean encrypted;

    public TextFieldDescriptor(String name, String description) {
        this(name, description, false);
    }

    public TextFieldDescriptor(String name, String description, boolean encrypted) {
        super(name, description);
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
