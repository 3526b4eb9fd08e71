/* Stand-in for the host's SDK: a list of fields, as the host hands data store filters to drivers. */
package org.sourceid.saml20.adapter.conf;

import java.util.ArrayList;
import java.util.List;

public class SimpleFieldList {

    private final List<Field> fields;

    public SimpleFieldList(List<Field> fields) {
        this.fields = new ArrayList<>(fields);
    }

    /** The value of the first field of that name, or null. */
    public String getFieldValue(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    /** Host side. */
    public List<Field> getFields() {
        return fields;
    }
}
