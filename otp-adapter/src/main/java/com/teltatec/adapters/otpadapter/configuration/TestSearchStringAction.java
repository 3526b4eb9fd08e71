/*
 * Runs a test of the adapter's configured search string against the selected data store and
 * returns the outcome as display text. actionInvoked reads the data store id and test user id from
 * the configuration and looks for the matching entry among all data sources the manager holds. It
 * then dispatches by that source's type to a JDBC, LDAP, or custom-driver lookup helper, each of
 * which returns an attribute map for the user. The map is formatted as text; missing input, an
 * empty map or a thrown exception yield a fixed message instead.
 */
package com.teltatec.adapters.otpadapter.configuration;

import com.teltatec.access.DataSourceAccessor;
import com.teltatec.adapters.otpadapter.Constants;
import com.teltatec.adapters.otpadapter.OTPIdpAdapter;
import com.teltatec.adapters.otpadapter.datastore.jdbc.JDBCUtil;
import com.teltatec.adapters.otpadapter.datastore.ldap.DefaultDirContextFactory;
import com.teltatec.adapters.otpadapter.datastore.ldap.DefaultLdapDao;
import com.teltatec.adapters.otpadapter.datastore.ldap.DirContextFactory;
import com.teltatec.adapters.otpadapter.datastore.ldap.LDAPUtil;
import com.teltatec.adapters.otpadapter.datastore.ldap.LdapDao;
import com.teltatec.adapters.otpadapter.datastore.p14c.P14CUtil;
import com.teltatec.adapters.otpadapter.datastore.restapi.RESTAPIUtil;
import com.teltatec.sources.CustomDataSourceDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.shaded.otpadapter.apache.commons.lang3.StringUtils;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.domain.CustomDataSource;
import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.datasource.info.LdapInfo;
import org.sourceid.saml20.domain.mgmt.DataSourceManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * Action method for testing search string configured in adapter for data store(s).
 *
 */
public class TestSearchStringAction implements ActionDescriptor.Action {

	public String actionInvoked(Configuration configuration) {

		// Starts empty, so if no data source matches the id, or the match has an unsupported type
		// or driver, the final check reports "No data was returned."
		HashMap<String, String> result = new HashMap<String, String>();
		// Retrieve the datastore in use by the adapter
		String configuredDatasourceId = configuration.getFieldValue(Constants.USERINFO_DATA_STORE_FIELD);

		if (StringUtils.isBlank(configuredDatasourceId)) {
			return "Connection test is not applicable since there is no data store configuration.";
		}

		// The chained-attributes choice is a sentinel stored in the data store field, not a real
		// data source id, so there is nothing to query.
		if (configuredDatasourceId.equals(Constants.ATTRIBUTE_SOURCE_CHAINED_ATTRIBUTES)) {
			return "Connection test is not applicable if 'Attribute Source' is configured to use 'Chained Attributes'.";
		}

		DataSourceManager dataSourceManager = MgmtFactory.getDataSourceManager();
		Collection<DataSource> custDataSources = dataSourceManager.getAllDataSources();

		String userId = configuration.getFieldValue(Constants.VALIDATE_DATA_STORE_TEST_USERID_KEY_FIELD);
		// The user id fills every placeholder in the search string, so no test query can be built
		// without it.
		if (StringUtils.isBlank(userId)) {
			return "Enter a valid 'Test User ID' value.";
		}
		// Only the source whose id equals the configured one is handled; the break after a handled
		// match ends the scan, and the continue branches move on to sources whose ids cannot
		// match.
		for (DataSource ds : custDataSources) {
			String dsId = ds.getId();
			if (!dsId.equals(configuredDatasourceId)) {
				continue;
			}
			DataSource.DSType dataSourceType = ds.getDSType();
			try {
				// Retrieve the query from the config
				if (dataSourceType == DataSource.DSType.JDBC) {
					JDBCUtil jdbcUtil = new JDBCUtil(configuredDatasourceId);
					String configuredQueryWithPattern = configuration.getFieldValue(Constants.SEARCH_STRING_FIELD);
					// The helper turns the configured query into a prepared statement and counts
					// its parameters; for example, a query with two placeholders gives a count of
					// 2, so the user id is bound twice.
					JDBCUtil.PreparedStatementInfo psInfo = jdbcUtil.getPreparedStatementInfo(configuredQueryWithPattern);

					List<String> substitutedParamValues = new ArrayList<>();

					// every placeholder in the prepared statement is bound to the test user id
					for (int i = 0; i < psInfo.getParameterCount(); i++) {
						substitutedParamValues.add(userId);
					}

					result = jdbcUtil.getDataFromJDBCDataSourceWithPreparedStatement(psInfo.getPreparedStatement(),
							substitutedParamValues);

				} else if (dataSourceType == DataSource.DSType.LDAP) {
					DirContextFactory dirContextFactory = new DefaultDirContextFactory();
					LdapDao ldapDao = new DefaultLdapDao(dirContextFactory);

					// The LDAP server URL and credentials are looked up by the same data source
					// id.
					LdapInfo ldapInfo = new DataSourceAccessor().getLdapInfo(configuredDatasourceId);

					// get data from ldap datastore
					LDAPUtil ldapUtil = new LDAPUtil(ldapDao, ldapInfo, configuration);

					result = ldapUtil.getDataFromLDAPDataSource(userId);

				} else if (dataSourceType == DataSource.DSType.Other) {
					CustomDataSource customDataSource = dataSourceManager.getCustomDataSource(configuredDatasourceId);

					CustomDataSourceDriver attrDriver = customDataSource.getDriver();
					// The driver may not be loaded yet; after the manager loads it, it is read
					// again from the same custom data source object.
					if (attrDriver == null) {
						dataSourceManager.loadCustomDataSourceDriver(customDataSource);
						attrDriver = customDataSource.getDriver();
					}

					// Only the two known driver class names have lookup helpers.
					if (attrDriver != null && customDataSource.getDriverClassName()
							.equals(OTPIdpAdapter.P14C_DRIVER_CLASS_NAME)) {
						P14CUtil p14CUtil = new P14CUtil(configuredDatasourceId, configuration);
						result = p14CUtil.getDataFromP14CDataSource(userId);
					} else if (attrDriver != null && customDataSource.getDriverClassName()
							.equals(OTPIdpAdapter.REST_API_DRIVER_CLASS_NAME)) {
						RESTAPIUtil restapiUtil = new RESTAPIUtil(configuredDatasourceId, configuration);
						result = restapiUtil.getDataFromRESTAPIDataSource(userId);
					} else {
						// do not know about this
						continue;
					}
				} else {
					// Types other than JDBC, LDAP and Other leave the result empty.
					continue;
				}
			} catch (Exception e) {
				// Any exception from a helper or driver load ends the test with this generic
				// message; it is not logged here.
				return "Could not complete the test. Verify 'Search String' configuration and/or server log for more details.";
			}
			break;
		}
		if (result.keySet().isEmpty()) {
			return "No data was returned.";
		} else {
			Set<String> keys = result.keySet();
			// Each entry is printed on its own line as "key= value" between dashed rules, in
			// HashMap iteration order, which is unspecified.
			StringBuffer buffer = new StringBuffer("Result from data store: \n");
			buffer.append("-----------------------\n");
			for (String key : keys) {
				String value = result.get(key);
				buffer.append(key + "= " + value + "\n");
			}
			buffer.append("-----------------------\n");
			return buffer.toString();
		}
	}
}
