/* Stand-in for the host's SDK: a table of rows on a configuration screen. */
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

public class TableDescriptor {

    private final String name;
    private final String description;
    private final List<FieldDescriptor> rowFields = new ArrayList<>();

    public TableDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void addRowField(FieldDescriptor fieldDescriptor) {
        rowFields.add(fieldDescriptor);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<FieldDescriptor> getRowFields() {
        return rowFields;
    }
}
