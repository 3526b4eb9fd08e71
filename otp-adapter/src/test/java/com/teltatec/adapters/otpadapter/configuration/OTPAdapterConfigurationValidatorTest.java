/*
 * Checks that saving the configuration accepts a minimal valid setup and refuses invalid ones with
 * a message naming the broken rule. Stores registered by a test are cleared after each test, so
 * the LDAP store from the second test does not stay for others.
 */
package com.teltatec.adapters.otpadapter.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltatec.adapters.otpadapter.TestHost;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

class OTPAdapterConfigurationValidatorTest {

    /**
     * A delivery row whose contact attribute is derived from its template key; all rows share one
     * publisher id.
     */
    private static Map<String, String> row(String key) {
        return TestHost.row("publisher", key + "Attr", key);
    }

    private static String refusal(Map<String, String> fields, List<Map<String, String>> rows) {
        return assertThrows(ValidationException.class, () -> TestHost.save(fields, rows)).getMessage();
    }

    @AfterEach
    void clearDataStores() {
        MgmtFactory.getDataSourceManager().clear();
    }

    @Test
    void validConfigurationIsSaved() throws ValidationException {
        // Empty fields take their defaults, so Attribute Source becomes Chained Attributes.
        Configuration configuration = TestHost.save(Map.of(), List.of(row("email"), row("sms")));
        assertEquals("Chained Attributes", configuration.getFieldValue("Attribute Source"));
        assertEquals(2, configuration.getTable("Notification Delivery Methods").getRows().size());
    }

    @Test
    void eachRuleNamesItsFault() {
        Map<String, String> dataStore = Map.of("Attribute Source", "ldap");
        assertEquals("Configure 'Search String' since 'Attribute Source' value is set to use data store.",
                refusal(dataStore, List.of(row("email"))));
        assertEquals("Configure at least one notification publisher.", refusal(Map.of(), List.of()));
        // Duplicates are reported by key: sms appears twice, and the message lists it as the
        // invalid value.
        assertEquals("'Notification Delivery Methods' table must not have duplicate 'Language Properties and "
                + "Templates Key' value. Invalid values: [sms].",
                refusal(Map.of(), List.of(row("sms"), row("email"), row("sms"))));

        Map<String, String> ldapSearch = Map.of("Attribute Source", "ldap", "Search String", "uid=${userid}");
        // Registers an LDAP store under the id the fields name, so the Base DN rule for LDAP
        // stores applies.
        MgmtFactory.getDataSourceManager().register(
                new DataSource("ldap", "Directory", DataSource.DSType.LDAP, Map.of()));
        assertEquals("'Base DN' is required for LDAP data store.", refusal(ldapSearch, List.of(row("email"))));
    }
}
