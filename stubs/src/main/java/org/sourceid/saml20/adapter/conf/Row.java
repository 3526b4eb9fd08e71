/* Stand-in for the host's SDK: one row of a configuration table. */
package org.sourceid.saml20.adapter.conf;

import java.util.List;

public class Row extends SimpleFieldList {

    /** Host side. */
    public Row(List<Field> fields) {
        super(fields);
    }
}
