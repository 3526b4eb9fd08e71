/*
 * Checks rules that span several fields of an OTP adapter configuration and throws
 * ValidationException at the first rule that is broken. In order, it requires a search string
 * unless chained attributes are chosen, at least one notification publisher row, message keys that
 * are unique across rows, and a base DN when the chosen data source is LDAP.
 */
package com.teltatec.adapters.otpadapter.configuration;

import com.teltatec.adapters.otpadapter.Constants;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.shaded.otpadapter.apache.commons.lang3.StringUtils;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.mgmt.DataSourceManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class OTPAdapterConfigurationValidator implements ConfigurationValidator {

    public void validate(final Configuration configuration) throws ValidationException {
        final String attributeSource = configuration.getFieldValue(Constants.USERINFO_DATA_STORE_FIELD);

    	// Any selection other than the chained-attributes constant is treated as a data store that
    	// needs a search string; blank here includes whitespace-only text.
    	if (!(attributeSource.equals(Constants.ATTRIBUTE_SOURCE_CHAINED_ATTRIBUTES))) {
    		final String dataSourceSearchString = configuration.getFieldValue(Constants.SEARCH_STRING_FIELD);
    		if (StringUtils.isBlank(dataSourceSearchString)) {
    			throw new ValidationException(Constants.CONFIG_ERROR_SEARCH_STRING_REQUIRED);
    		}
    	}

    	final Table publisherTable = configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME);
    	if (publisherTable == null || publisherTable.getRows().isEmpty()) {
    		throw new ValidationException(Constants.CONFIG_ERROR_PUBLISHER_REQUIRED);
    	}

    	//Check that the "Language Properties and Templates Key" does not contain duplicate values
    	Map<String, String> messageKeyMap = new HashMap<>();
    	// Duplicates go into a set, so a key appearing three times is reported once; for example,
    	// keys sms, email, sms, sms give [sms]. The comparison is exact, so sms and SMS both pass.
    	Set<String> duplicates = new HashSet<>();
    	for (Row publisherRow : publisherTable.getRows()) {
    		final String messageKey = publisherRow.getFieldValue(Constants.TABLE_MESSAGE_KEY_FIELD);
    		if (!messageKeyMap.containsKey(messageKey)) {
    		  messageKeyMap.put(messageKey, messageKey);
    		} else {
    		  duplicates.add(messageKey);
    		}
    	}
    	if (!duplicates.isEmpty()) {
		  throw new ValidationException(Constants.CONFIG_ERROR_DUPLICATE_MESSAGE_KEY + " Invalid values: " + duplicates.toString() + ".");
		}
		
		DataSource dataStore = null;
		// Looks up the selected id among all data sources. When no source has this id, as with the
		// chained-attributes value, the loop finds nothing and no base DN rule applies.
		String dataSourceId = configuration.getFieldValue(Constants.USERINFO_DATA_STORE_FIELD);
		final DataSourceManager dataSourceManager = MgmtFactory.getDataSourceManager();
        final Collection<DataSource> custDataSources = dataSourceManager.getAllDataSources();
        for (final DataSource ds : custDataSources) {
        	String dsId = ds.getId();
            if (dsId.equals(dataSourceId)) {
            	dataStore = ds;
            	// Only LDAP sources need a base DN; data sources of any other type accept a blank
            	// one.
            	if (dataStore.getDSType() == DataSource.DSType.LDAP) {
			 		final String baseDN = configuration.getFieldValue(Constants.BASE_DN_FIELD);
			 		if (StringUtils.isBlank(baseDN)) {
    					throw new ValidationException(Constants.CONFIG_ERROR_LDAP_BASEDN_REQUIRED);
    				}
				}
			}
		}
    }
}
