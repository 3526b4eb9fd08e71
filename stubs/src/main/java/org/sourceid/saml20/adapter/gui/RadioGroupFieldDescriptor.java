/* Stand-in for the host's SDK: a group of radio buttons. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class RadioGroupFieldDescriptor extends AbstractSelectionFieldDescriptor {

    public RadioGroupFieldDescriptor(String name, String description, List<OptionValue> optionValues) {
        super(name, description);
        this.optionValues = new ArrayList<>(optionValues);
    }

    public RadioGroupFieldDescriptor(String name, String description, String[] values) {
        super(name, description);
        for (String value : values) {
            optionValues.add(new OptionValue(value, value));
        }
    }
}
