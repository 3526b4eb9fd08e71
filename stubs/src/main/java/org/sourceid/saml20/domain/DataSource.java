/* Stand-in for the host's SDK: a data store registered with the host. */
package org.sourceid.saml20.domain;

import java.util.Map;

public class DataSource {

    public enum DSType { JDBC, LDAP, Other }

    private final String id;
    private final String description;
    private final DSType dsType;
    private final Map<String, String> settings;

    /**
     * Host side. JDBC settings are "url", "user" and "password"; LDAP settings "url",
     * "authentication", "principal" and "credentials"; a custom driver's are its own.
     */
    public DataSource(String id, String description, DSType dsType, Map<String, String> settings) {
        this.id = id;
        this.description = description;
        this.dsType = dsType;
        this.settings = settings;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public DSType getDSType() {
        return dsType;
    }

    /** Host side. */
    public Map<String, String> getSettings() {
        return settings;
    }
}
