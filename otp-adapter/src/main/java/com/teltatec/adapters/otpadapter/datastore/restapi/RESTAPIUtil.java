/*
 * Fetches a user's contact attributes through a custom data source driver, using a resource path
 * built for each user. The constructor resolves the driver and gathers the attribute names to
 * request from the publisher table and the optional preference attribute.
 * getDataFromRESTAPIDataSource fills the user ID into the configured search string and returns
 * only the non-empty values.
 */
package com.teltatec.adapters.otpadapter.datastore.restapi;

import com.teltatec.adapters.otpadapter.Constants;
import com.teltatec.sources.CustomDataSourceDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.shaded.otpadapter.apache.commons.lang3.StringUtils;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.SimpleFieldList;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.domain.CustomDataSource;
import org.sourceid.saml20.domain.mgmt.DataSourceManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class RESTAPIUtil {

	String dataSourceId;
	CustomDataSourceDriver attrDriver;
	String searchString;
	public final static String PREFIX="${";
	public final static String SUFFIX="}";
	
	ArrayList<String> attributeNamesToFill = new ArrayList<String>();
	public final static String RESOURCE_PATH="Resource Path";

    public RESTAPIUtil(String dataSourceId, Configuration configuration) {
		this.dataSourceId=dataSourceId;
		// Stored unparsed as a path template and filled in on each lookup.
		searchString=configuration.getFieldValue(Constants.SEARCH_STRING_FIELD);

    	DataSourceManager dataSourceManager = MgmtFactory.getDataSourceManager();
		CustomDataSource customDataSource = dataSourceManager.getCustomDataSource(dataSourceId);
		attrDriver = customDataSource.getDriver();
		

		Table publishersTable = configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME);
        // Adds one requested attribute per publisher row, in row order, and keeps duplicates.
        for (Row publisherRow : publishersTable.getRows()) {
            String dataStoreContactAttribute = publisherRow.getFieldValue(Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD);
            attributeNamesToFill.add(dataStoreContactAttribute);
        }

    	String userPreferenceAttribute = configuration.getFieldValue(Constants.USER_PREFERENCE_DATASTORE_ATTR_FIELD);
        if (!StringUtils.isBlank(userPreferenceAttribute)) {
            attributeNamesToFill.add(userPreferenceAttribute);
        }
	}

	public HashMap<String,String> getDataFromRESTAPIDataSource(String userId) {
		HashMap<String,String> result=new HashMap<String,String>();
		List<Field> fields = new ArrayList();
		// String.replace substitutes every occurrence of the user ID placeholder, and the
		// resulting path is sent as the only field, under "Resource Path".
		String resourcePath=searchString.replace(Constants.USERID_TEMPLATE, userId);
		fields.add(new Field(RESOURCE_PATH,resourcePath));
        SimpleFieldList simpleFieldList = new SimpleFieldList(fields);

		Map<String, Object> restApiResult=attrDriver.retrieveValues(attributeNamesToFill, simpleFieldList);
		for (Map.Entry<String, Object> entry : restApiResult.entrySet()) {
			String key=entry.getKey();
			String value=null;
			// Null values, and values whose toString is empty, are left out of the returned map.
			if (entry.getValue()!=null)
				value=entry.getValue().toString();
		    if (value!=null && !value.isEmpty())
		    	result.put(key,value);
		}
		
		return result;
	}

}
