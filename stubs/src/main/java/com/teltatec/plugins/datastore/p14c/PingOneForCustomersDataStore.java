/* Stand-in for the host's plug-in: the directory-service (P14C) data store driver, over users in a JSON file. */
package com.teltatec.plugins.datastore.p14c;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.sources.CustomDataSourceDriver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sourceid.saml20.adapter.conf.SimpleFieldList;

public class PingOneForCustomersDataStore implements CustomDataSourceDriver {

    private File usersFile;

    /** Host side: "users file" is the path of a JSON array of user records. */
    @Override
    public void configure(Map<String, String> settings) {
        usersFile = new File(settings.get("users file"));
    }

    /**
     * The requested attributes of the first record whose filter "Attribute" equals the filter
     * "Value"; none when no record does. An unreadable file throws.
     */
    @Override
    public Map<String, Object> retrieveValues(Collection<String> attributeNames, SimpleFieldList filter) {
        List<Map<String, Object>> users;
        try {
            users = new ObjectMapper().readValue(usersFile, new TypeReference<List<Map<String, Object>>>() { });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map<String, Object> user : users) {
            Object value = user.get(filter.getFieldValue("Attribute"));
            if (value != null && value.toString().equals(filter.getFieldValue("Value"))) {
                Map<String, Object> values = new HashMap<>(user);
                values.keySet().retainAll(attributeNames);
                return values;
            }
        }
        return new HashMap<>();
    }
}
