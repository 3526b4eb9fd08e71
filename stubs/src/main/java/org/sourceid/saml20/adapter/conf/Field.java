/* Stand-in for the host's SDK: one named configuration value. */
package org.sourceid.saml20.adapter.conf;

public class Field {

    private final String name;
    private final String value;

    public Field(String name, String value) {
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
