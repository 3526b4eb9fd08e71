/*
 * Looks up a user's contact attributes through a custom data source driver by searching on one
 * attribute. The constructor resolves the driver from the data source manager, takes the search
 * attribute name from the configured search string, and collects the attribute names to fetch.
 * getDataFromP14CDataSource then reuses that state for each lookup by user ID.
 */
package com.teltatec.adapters.otpadapter.datastore.p14c;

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

public class P14CUtil {

	String dataSourceId;
	CustomDataSourceDriver attrDriver;
	String filter;
	String searchAttribute;
	public final static String PREFIX="${";
	public final static String SUFFIX="}";
	
	ArrayList<String> attributeNamesToFill = new ArrayList<String>();
	public final static String ATTRIBUTE="Attribute";
	public final static String VALUE="Value";

    public P14CUtil(String dataSourceId, Configuration configuration) {
		this.dataSourceId=dataSourceId;
		filter=configuration.getFieldValue(Constants.SEARCH_STRING_FIELD);
    	// Keeps everything before the first "=${", so "uid=${userId}" gives "uid". A search string
    	// without "=${" makes indexOf return -1, and substring then throws
    	// StringIndexOutOfBoundsException.
    	searchAttribute = filter.substring(0, filter.indexOf("="+PREFIX));

    	DataSourceManager dataSourceManager = MgmtFactory.getDataSourceManager();
		CustomDataSource customDataSource = dataSourceManager.getCustomDataSource(dataSourceId);
		attrDriver = customDataSource.getDriver();
		

		Table publishersTable = configuration.getTable(Constants.NOTIFICATION_PUBLISHER_TABLE_NAME);
        // Adds one contact attribute per publisher row, in row order, and keeps duplicates.
        for (Row publisherRow : publishersTable.getRows()) {
            String dataStoreContactAttribute = publisherRow.getFieldValue(Constants.TABLE_DATASTORE_CONTACT_ATTRIBUTE_FIELD);
            attributeNamesToFill.add(dataStoreContactAttribute);
        }

    	String userPreferenceAttribute = configuration.getFieldValue(Constants.USER_PREFERENCE_DATASTORE_ATTR_FIELD);
        // The preference attribute is optional, and a null or blank value is skipped.
        if (!StringUtils.isBlank(userPreferenceAttribute)) {
            attributeNamesToFill.add(userPreferenceAttribute);
        }
	}

	public HashMap<String,String> getDataFromP14CDataSource(String userId) {
		HashMap<String,String> result=new HashMap<String,String>();
		// The driver receives the search as two fields: the attribute name under "Attribute" and
		// the user ID under "Value".
		List<Field> fields = new ArrayList();
		fields.add(new Field(ATTRIBUTE,searchAttribute));
		fields.add(new Field(VALUE,userId));
        SimpleFieldList simpleFieldList = new SimpleFieldList(fields);

		Map<String, Object> p14cResult=attrDriver.retrieveValues(attributeNamesToFill, simpleFieldList);
		for (Map.Entry<String, Object> entry : p14cResult.entrySet()) {
			String key=entry.getKey();
			String value=null;
			// Values are converted with toString, and null or empty results are dropped, so a
			// missing attribute is absent from the map rather than mapped to an empty string.
			if (entry.getValue()!=null)
				value=entry.getValue().toString();
		    if (value!=null && !value.isEmpty())
		    	result.put(key,value);
		}
		
		return result;
	}

}
