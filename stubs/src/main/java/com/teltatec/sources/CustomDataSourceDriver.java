/* Stand-in for the host's SDK: a custom data store driver. */
package com.teltatec.sources;

import java.util.Collection;
import java.util.Map;

import org.sourceid.saml20.adapter.conf.SimpleFieldList;

public interface CustomDataSourceDriver {

    /** Host side: hands the driver its data store's settings. */
    void configure(Map<String, String> settings);

    Map<String, Object> retrieveValues(Collection<String> attributeNames, SimpleFieldList filter);
}
