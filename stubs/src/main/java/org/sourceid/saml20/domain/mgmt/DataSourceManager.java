/* Stand-in for the host's SDK: the registry of data stores the host knows. */
package org.sourceid.saml20.domain.mgmt;

import com.teltatec.sources.CustomDataSourceDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sourceid.saml20.domain.CustomDataSource;
import org.sourceid.saml20.domain.DataSource;

public class DataSourceManager {

    private final Map<String, DataSource> dataSources = new LinkedHashMap<>();

    /** Host side: registers a data store, replacing one of the same id. */
    public synchronized void register(DataSource dataSource) {
        dataSources.put(dataSource.getId(), dataSource);
    }

    /** Host side. */
    public synchronized void clear() {
        dataSources.clear();
    }

    /** Host side: the registered data store of that id, or null. */
    public synchronized DataSource getDataSource(String id) {
        return dataSources.get(id);
    }

    public synchronized Collection<DataSource> getAllDataSources() {
        return new ArrayList<>(dataSources.values());
    }

    /** The custom data store of that id, or null. */
    public synchronized CustomDataSource getCustomDataSource(String id) {
        DataSource dataSource = dataSources.get(id);
        return dataSource instanceof CustomDataSource ? (CustomDataSource) dataSource : null;
    }

    /**
     * Creates the driver from its class name, hands it the data store's settings and sets it on
     * the data store. A driver that can't be created leaves the data store without one.
     */
    public void loadCustomDataSourceDriver(CustomDataSource customDataSource) {
        try {
            CustomDataSourceDriver driver = (CustomDataSourceDriver) Class.forName(customDataSource.getDriverClassName())
                    .getDeclaredConstructor().newInstance();
            driver.configure(customDataSource.getSettings());
            customDataSource.setDriver(driver);
        } catch (ReflectiveOperationException | ClassCastException e) {
            System.err.println("Could not load data store driver " + customDataSource.getDriverClassName() + ": " + e);
        }
    }
}
