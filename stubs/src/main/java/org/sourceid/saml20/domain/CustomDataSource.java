/* Stand-in for the host's SDK: a data store served by a custom driver class. */
package org.sourceid.saml20.domain;

import com.teltatec.sources.CustomDataSourceDriver;

import java.util.Map;

public class CustomDataSource extends DataSource {

    private final String driverClassName;
    private CustomDataSourceDriver driver;

    /** Host side. */
    public CustomDataSource(String id, String description, String driverClassName, Map<String, String> settings) {
        super(id, description, DSType.Other, settings);
        this.driverClassName = driverClassName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    /** Null until the driver is loaded. */
    public CustomDataSourceDriver getDriver() {
        return driver;
    }

    /** Host side. */
    public void setDriver(CustomDataSourceDriver driver) {
        this.driver = driver;
    }
}
