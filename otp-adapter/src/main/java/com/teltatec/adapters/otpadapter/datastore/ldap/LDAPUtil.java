/*
 * Builds an LDAP user lookup from the adapter configuration and runs it for one user name to fetch
 * contact and preference attributes. The constructor reads the attribute names, base DN, filter
 * template, search scope and connection fields once. getDataFromLDAPDataSource then puts the
 * escaped user name into the filter, asks the LdapDao for at most one record, and copies the first
 * value of each requested attribute into a map. Both search errors and empty results are logged
 * and give an empty map.
 */
package com.teltatec.adapters.otpadapter.datastore.ldap;

import com.teltatec.adapters.otpadapter.Constants;
import com.unboundid.ldap.sdk.Filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import org.shaded.otpadapter.apache.commons.lang3.StringUtils;
import org.shaded.otpadapter.apache.commons.logging.Log;
import org.shaded.otpadapter.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.domain.datasource.info.LdapInfo;

public class LDAPUtil {

	DirContext dirContext = null;

	private final static String OBJECT_CLASS_KEY = "objectClass";

	private final LdapDao ldapDao;
	private String baseDomain;
	/**
	 * Subtree by default; the constructor changes it only when the configured scope equals the
	 * one-level constant, so an unrecognized value keeps subtree.
	 */
	private int searchScope = SearchControls.SUBTREE_SCOPE;
	private LdapConnectionFields ldapCredentials;
	private final String ldapFilter;
	/**
	 * A set, so an attribute named both by a publisher row and as the preference attribute is
	 * requested only once.
	 */
	Set<String> ldapAttributes = new HashSet<>();
	private static final Log log = LogFactory.getLog(LDAPUtil.class);

	/**
	 * Default LDAP Util constructor.
	 *
	 */
	public LDAPUtil(LdapDao ldapDao, LdapInfo ldapInfo, Configuration configuration) {
		this.ldapDao = ldapDao;

		// LDAP attributes
		Table publishersTable = configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME);
		// Publisher row values are added without a blank check, unlike the preference attribute
		// below.
		for (Row publisherRow : publishersTable.getRows()) {
			String dataStoreContactAttribute = publisherRow.getFieldValue(Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD);
			ldapAttributes.add(dataStoreContactAttribute);
		}

		// Collect all LDAP attributes
		String userPreferenceAttribute = configuration.getFieldValue(Constants.USER_PREFERENCE_DATASTORE_ATTR_FIELD);
		if (!StringUtils.isBlank(userPreferenceAttribute)) {
			ldapAttributes.add(userPreferenceAttribute);
		}

		baseDomain = configuration.getFieldValue(Constants.BASE_DN_FIELD);

		// read the filter
		ldapFilter = configuration.getFieldValue(Constants.SEARCH_STRING_FIELD);

		// search level
		String scope = configuration.getFieldValue(Constants.LDAP_SEARCH_SCOPE_FIELD);
		if (scope.equals(Constants.LDAP_SEARCH_SCOPE_SUBTREE_SCOPE)) {
			searchScope = SearchControls.SUBTREE_SCOPE;
		} else if (scope.equals(Constants.LDAP_SEARCH_SCOPE_ONE_LEVEL_SCOPE)) {
			searchScope = SearchControls.ONELEVEL_SCOPE;
		}

		// Credentials
		if (ldapInfo != null) {
			// Without LdapInfo, ldapCredentials stays null and is passed to the DAO as is.
			ldapCredentials = new LdapConnectionFields(ldapInfo);

		}
	}

	/**
	 * Queries the LDAP data source specified in the adapter to get the OTP delivery
	 * address of the user with the specified username.
	 */
	public HashMap<String, String> getDataFromLDAPDataSource(String username) {
		// encodeValue escapes filter special characters, for example a '*' in the name becomes the
		// escape \2a, so the name cannot turn into a wildcard.
		String encodedUsername = Filter.encodeValue(username); // ldap injection mitigation
		// String.replace substitutes every occurrence of the template, so a filter naming the user
		// id twice gets it twice.
		String parsedFilter = ldapFilter.replace(Constants.USERID_TEMPLATE, encodedUsername);
		// Only one record is requested, since only the first one is read below.
		int ldapSearchResultLimit = 1;
		List<LdapRecord> ldapRecords = null;
		String[] attributeStrArray = ldapAttributes.toArray(new String[0]);

		HashMap<String, String> result = new HashMap<>();
		try {
			// perform the search
			ldapRecords = ldapDao.search(ldapCredentials, parsedFilter, baseDomain, searchScope, ldapSearchResultLimit,
					attributeStrArray);

			if (ldapRecords == null || ldapRecords.size() == 0) {
				log.error("No data found for the search criteria: " + parsedFilter);
			} else {
				// get the first one to return any data we can find
				LdapRecord ldapRecord = ldapRecords.get(0);
				Map<String, List<String>> attributeMap = ldapRecord.getAttributes();
				// get the attributes now
				for (String attribute : ldapAttributes) {

					// Attributes missing from the record are skipped; for a multi-valued attribute
					// only its first value is kept, and blank values are dropped.
					if  ( attributeMap.get(attribute) != null) {
						String value = attributeMap.get(attribute).get(0);
						if (!StringUtils.isBlank(value)) {
							result.put(attribute, value);
						}
					}
				}
			}

		} catch (LdapException e) {
			// Logged, not rethrown, so a caller gets the same empty map for a failed search as for
			// no match.
			log.error("Encountered error during LDAP search for the search criteria: " + parsedFilter, e);
		}
		return result;
	}

}
