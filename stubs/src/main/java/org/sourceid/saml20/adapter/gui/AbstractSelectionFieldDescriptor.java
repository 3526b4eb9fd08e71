/* Stand-in for the host's SDK: a field whose value is chosen from options. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractSelectionFieldDescriptor extends FieldDescriptor {

    protected List<OptionValue> optionValues = new ArrayList<>();

    protected AbstractSelectionFieldDescriptor(String name, String description) {
        super(name, description);
    }

    public List<OptionValue> getOptionValues() {
        return optionValues;
    }

    /** An option: the name shown and the value stored. */
    public static class OptionValue {

        public static final Comparator<OptionValue> NAME_COMPARATOR = Comparator.comparing(OptionValue::getName);

        private final String name;
        private final String value;

        public OptionValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
