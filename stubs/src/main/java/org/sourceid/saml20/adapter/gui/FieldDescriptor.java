/* Stand-in for the host's SDK: one field of a configuration screen. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class FieldDescriptor {

    private final String name;
    private final String description;
    private String defaultValue;
    private final List<FieldValidator> validators = new ArrayList<>();

    public FieldDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void addValidator(FieldValidator validator) {
        validators.add(validator);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public List<FieldValidator> getValidators() {
        return validators;
    }
}
