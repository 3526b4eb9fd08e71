/* Stand-in for the host's SDK: a saved plug-in configuration (fields and tables). */
package org.sourceid.saml20.adapter.conf;

import java.util.ArrayList;
import java.util.List;

public class Configuration extends SimpleFieldList {

    private final List<Table> tables;

    /** Host side. */
    public Configuration(List<Field> fields, List<Table> tables) {
        super(fields);
        this.tables = new ArrayList<>(tables);
    }

    public int getIntFieldValue(String name) {
        return Integer.parseInt(getFieldValue(name));
    }

    public boolean getBooleanFieldValue(String name) {
        return Boolean.parseBoolean(getFieldValue(name));
    }

    /** The table of that name, or null. */
    public Table getTable(String name) {
        for (Table table : tables) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }

    /** Host side. */
    public List<Table> getTables() {
        return tables;
    }
}
