/* Stand-in for the host's SDK: a named configuration table. */
package org.sourceid.saml20.adapter.conf;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private final String name;
    private final List<Row> rows;

    /** Host side. */
    public Table(String name, List<Row> rows) {
        this.name = name;
        this.rows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    public String getName() {
        return name;
    }

    public List<Row> getRows() {
        return rows;
    }
}
