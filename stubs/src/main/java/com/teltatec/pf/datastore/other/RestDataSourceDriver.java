/* Stand-in for the host's plug-in: the REST API data store driver; it does make the HTTP call. */
package com.teltatec.pf.datastore.other;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.sources.CustomDataSourceDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.sourceid.saml20.adapter.conf.SimpleFieldList;

public class RestDataSourceDriver implements CustomDataSourceDriver {

    private String baseUrl;

    /** Host side: "base URL" is what the filter's resource path is appended to. */
    @Override
    public void configure(Map<String, String> settings) {
        baseUrl = settings.get("base URL");
    }

    /**
     * GETs base URL + the filter's "Resource Path" as JSON and gives the requested top-level
     * attributes of the object; none for an answer other than 200. A failed call throws.
     */
    @Override
    public Map<String, Object> retrieveValues(Collection<String> attributeNames, SimpleFieldList filter) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + filter.getFieldValue("Resource Path")).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new HashMap<>();
            }
            try (InputStream body = connection.getInputStream()) {
                Map<String, Object> values = new ObjectMapper().readValue(body, new TypeReference<Map<String, Object>>() { });
                values.keySet().retainAll(attributeNames);
                return values;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
