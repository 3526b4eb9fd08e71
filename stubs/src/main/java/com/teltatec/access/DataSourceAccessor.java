/* Stand-in for the host's SDK: access to the registered data stores' connections. */
package com.teltatec.access;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.datasource.info.LdapInfo;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class DataSourceAccessor {

    /** The connection settings of the registered LDAP data store of that id, or null. */
    public LdapInfo getLdapInfo(String id) {
        DataSource dataSource = MgmtFactory.getDataSourceManager().getDataSource(id);
        if (dataSource == null || dataSource.getDSType() != DataSource.DSType.LDAP) {
            return null;
        }
        Map<String, String> settings = dataSource.getSettings();
        return new LdapInfo(settings.get("url"), settings.get("authentication"), settings.get("principal"),
                settings.get("credentials"));
    }

    /** A new connection to the registered JDBC data store of that id. */
    public Connection getConnection(String id) throws SQLException {
        DataSource dataSource = MgmtFactory.getDataSourceManager().getDataSource(id);
        if (dataSource == null || dataSource.getDSType() != DataSource.DSType.JDBC) {
            throw new SQLException("No JDBC data store with id " + id);
        }
        Map<String, String> settings = dataSource.getSettings();
        return DriverManager.getConnection(settings.get("url"), settings.get("user"), settings.get("password"));
    }
}
