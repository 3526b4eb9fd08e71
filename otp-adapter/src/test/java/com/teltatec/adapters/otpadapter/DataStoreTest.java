/*
 * Checks that the adapter finds a user's mail and mobile through four registered data stores: an
 * in-memory H2 database, an in-memory LDAP directory, a JSON file read by a directory driver, and
 * a local HTTP server read by a REST driver. The stores start once before all tests and are
 * registered under the ids jdbc, ldap, p14c and rest, which the tests pass as the 'Attribute
 * Source'. They are cleared and shut down after all tests. Each store is checked twice: a sign-on
 * through lookupAuthN must send the passcode to joe's mail address, and the screen's Test
 * Connection action must list the attributes it read.
 */
package com.teltatec.adapters.otpadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sourceid.saml20.adapter.gui.AbstractSelectionFieldDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.domain.CustomDataSource;
import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.mgmt.DataSourceManager;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.saml20.domain.mgmt.NotificationPublisherPluginManager;

/**
 * Devices found in each kind of data store, through lookupAuthN and through "Test Connection", and
 * the configuration screen that offers the stores.
 */
class DataStoreTest {

    /**
     * One user record as JSON, so every store holds the same mail and mobile. The REST server
     * returns it for /users/joe, and the JSON-file store reads it inside an array.
     */
    private static final String JOE = "{\"uid\":\"joe\",\"mail\":\"joe@example.com\",\"mobile\":\"+12015550123\"}";
    /**
     * The jdbc test shows that each ${userid} in the string is filled with the signing-on user id,
     * not only the first.
     */
    private static final String SQL = "select mail, mobile from users where uid=${userid}";
    /**
     * Directory root, used by fields() as the default Base DN; joe's entry sits two levels below
     * it.
     */
    private static final String BASE = "dc=example,dc=com";
    /**
     * Static fields so that stop() can close them. The H2 connection must stay open, because an H2
     * mem database without a close delay is dropped when its last connection closes.
     */
    private static Connection h2;
    private static InMemoryDirectoryServer ldap;
    private static HttpServer rest;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // DATABASE_TO_LOWER makes H2 keep unquoted names in lower case, so the result columns come
        // back as mail and mobile, the contact attributes the delivery rows name.
        String url = "jdbc:h2:mem:otpusers;DATABASE_TO_LOWER=TRUE";
        h2 = DriverManager.getConnection(url);
        // One execute call runs both statements, separated by the semicolon: it creates the table
        // and inserts joe's single row.
        h2.createStatement().execute("create table users(uid varchar, mail varchar, mobile varchar);"
                + "insert into users values('joe', 'joe@example.com', '+12015550123')");

        // All three servers bind to loopback only. Port 0 lets the system pick a free port, which
        // is read back later with getListenPort and getAddress.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // The extra bind account that the ldap store registered below uses for simple
        // authentication.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // Entries are added parent first (the domain root, then ou=people, then joe), because the
        // in-memory server refuses an entry whose parent is missing.
        ldap.add("dn: " + BASE, "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=joe,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: joe", "cn: Joe", "sn: Smith",
                "mail: joe@example.com", "mobile: +12015550123");
        ldap.startListening();

        rest = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // Answers 200 with JOE only for exactly /users/joe. Any other path under /users/ gets 404
        // with length -1, meaning no body, which the REST driver turns into no values.
        rest.createContext("/users/", exchange -> {
            byte[] body = JOE.getBytes(StandardCharsets.UTF_8);
            boolean joe = exchange.getRequestURI().getPath().equals("/users/joe");
            exchange.sendResponseHeaders(joe ? 200 : 404, joe ? body.length : -1);
            exchange.getResponseBody().write(joe ? body : new byte[0]);
            exchange.close();
        });
        rest.start();

        // The JSON-file store reads a one-element array holding JOE, kept in the test's temporary
        // directory.
        File users = Files.writeString(dir.resolve("users.json"), "[" + JOE + "]").toFile();
        // Registers the stores in the shared manager. Their ids are what 'Attribute Source' takes,
        // and their names become the labels the screen offers (see the last test).
        DataSourceManager stores = MgmtFactory.getDataSourceManager();
        stores.register(new DataSource("jdbc", "Accounts", DataSource.DSType.JDBC,
                Map.of("url", url, "user", "", "password", "")));
        stores.register(new DataSource("ldap", "Directory", DataSource.DSType.LDAP, Map.of("url",
                "ldap://127.0.0.1:" + ldap.getListenPort(), "authentication", "simple", "principal", "cn=admin",
                "credentials", "secret")));
        // The settings keys of the two custom stores, users file and base URL, are the keys each
        // driver's configure reads.
        stores.register(new CustomDataSource("p14c", "Cloud", OTPIdpAdapter.P14C_DRIVER_CLASS_NAME,
                Map.of("users file", users.getPath())));
        stores.register(new CustomDataSource("rest", "REST", OTPIdpAdapter.REST_API_DRIVER_CLASS_NAME,
                Map.of("base URL", "http://127.0.0.1:" + rest.getAddress().getPort())));
    }

    @AfterAll
    static void stop() throws Exception {
        // Clears the registered stores so that later test classes start without them.
        // shutDown(true) also closes open LDAP connections.
        MgmtFactory.getDataSourceManager().clear();
        rest.stop(0);
        ldap.shutDown(true);
        h2.close();
    }

    /** Saved fields: the store, its search string, "Automatic" device selection, then name/value pairs. */
    private static Map<String, String> fields(String source, String search, String... more) {
        // Test User ID joe and Base DN BASE are defaults for every call, and pairs in more
        // overwrite them. For example, passing "Base DN" with ou=people replaces BASE. more must
        // have an even length, or reading more[i + 1] throws.
        Map<String, String> fields = new HashMap<>(Map.of("Attribute Source", source, "Search String", search,
                "Device Selection", "Automatic", "Test User ID", "joe", "Base DN", BASE));
        for (int i = 0; i < more.length; i += 2) {
            fields.put(more[i], more[i + 1]);
        }
        return fields;
    }

    /** Signs on userId; the passcode's destination, or the status when nothing was sent. */
    private static String signOn(String userId, Map<String, String> fields) throws Exception {
        // A new host per call brings a new adapter, session and sent list, so nothing carries over
        // between calls.
        TestHost host = new TestHost(fields);
        host.userId = userId;
        AUTHN_STATUS status = host.page().getAuthnStatus();
        // With Automatic selection, a found user gets a passcode on the first request, so the
        // first send's destination is returned, here the mail address. When nothing was sent, the
        // status name, such as FAILURE, is returned instead.
        return host.sent.isEmpty() ? status.toString() : host.sent.get(0).destination;
    }

    /** Runs the screen's "Test Connection" action on the saved configuration. */
    private static String testConnection(Map<String, String> fields) throws Exception {
        // Builds the screen from a new adapter and invokes its first action, the one used as Test
        // Connection. It runs on a configuration saved from the fields and the e-mail and SMS
        // rows.
        AdapterConfigurationGuiDescriptor screen = new OTPIdpAdapter().getAdapterDescriptor().getGuiDescriptor();
        return screen.getActions().get(0).getAction().actionInvoked(TestHost.save(fields, TestHost.emailAndSmsRows()));
    }

    private static void assertFindsJoe(String source, String search) throws Exception {
        assertEquals("joe@example.com", signOn("joe", fields(source, search)));
        String text = testConnection(fields(source, search));
        // The answer starts with a header line and puts each attribute on its own line as name=
        // value; both mail and mobile must appear. The text is printed when the check fails.
        assertTrue(text.startsWith("Result from data store: \n") && text.contains("\nmail= joe@example.com\n")
                && text.contains("\nmobile= +12015550123\n"), text);
    }

    @Test
    void jdbc() throws Exception {
        assertFindsJoe("jdbc", SQL);
        // the user id is bound to each of the two placeholders
        assertEquals("joe@example.com", signOn("joe", fields("jdbc", SQL + " and uid=${userid}")));
    }

    @Test
    void ldap() throws Exception {
        // the default scope, "Include subtree", finds joe two levels under the Base DN
        assertFindsJoe("ldap", "uid=${userid}");
    }

    @Test
    void ldapScopesAndFilterCharacters() throws Exception {
        // With Base DN at ou=people, a single-level search finds joe directly below it. From BASE,
        // single level sees only ou=people, so joe is not found and the sign-on ends in FAILURE.
        String people = "ou=people," + BASE;
        assertEquals("joe@example.com", signOn("joe", fields("ldap", "uid=${userid}", "Base DN", people,
                "LDAP Search Scope", "Single level")));
        assertEquals("FAILURE", signOn("joe", fields("ldap", "uid=${userid}", "LDAP Search Scope", "Single level")));
        // "*" is escaped, not a wildcard
        assertEquals("FAILURE", signOn("j*", fields("ldap", "uid=${userid}")));
    }

    @Test
    void directoryDriver() throws Exception {
        // The directory driver gets the same uid=${userid} search string as LDAP and matches joe's
        // record in the JSON file.
        assertFindsJoe("p14c", "uid=${userid}");
    }

    @Test
    void restDriver() throws Exception {
        // For the REST driver the search string is the resource path, and /users/joe is the one
        // path the server answers with 200.
        assertFindsJoe("rest", "/users/${userid}");
    }

    @Test
    void testConnectionAnswers() throws Exception {
        // No Attribute Source means Chained Attributes, which cannot be tested. A blank Test User
        // ID is refused. User ann gets a 404, so no data comes back. The bare search string uid
        // ends in the generic failure message.
        assertEquals("Connection test is not applicable if 'Attribute Source' is configured to use 'Chained "
                + "Attributes'.", testConnection(Map.of()));
        assertEquals("Enter a valid 'Test User ID' value.", testConnection(fields("jdbc", SQL, "Test User ID", " ")));
        assertEquals("No data was returned.", testConnection(fields("rest", "/users/${userid}", "Test User ID", "ann")));
        assertEquals("Could not complete the test. Verify 'Search String' configuration and/or server log for more "
                + "details.", testConnection(fields("p14c", "uid")));
    }

    /**
     * Renders each field as name=default, joined by commas, so a whole screen's defaults compare
     * as one string; a field without a default shows null.
     */
    private static String defaults(List<? extends FieldDescriptor> fields) {
        return fields.stream().map(field -> field.getName() + "=" + field.getDefaultValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * The cast throws for any field that is not a selection field.
     */
    private static String options(FieldDescriptor field) {
        return ((AbstractSelectionFieldDescriptor) field).getOptionValues().stream()
                .map(option -> option.getName() + "=" + option.getValue()).collect(Collectors.joining(", "));
    }

    @Test
    void screenOffersFieldsAndRegisteredChoices() {
        NotificationPublisherPluginManager publishers = MgmtFactory.getNotificationPublisherPluginManager();
        // Cleared first, because other tests' TestHost instances register email-publisher and
        // sms-publisher in the same shared manager, which would add choices to the expected list.
        publishers.clear();
        publishers.register("sms", "Text message", null);
        publishers.register("mail", "E-mail", null);
        AdapterConfigurationGuiDescriptor screen = new OTPIdpAdapter().getAdapterDescriptor().getGuiDescriptor();
        List<FieldDescriptor> fields = screen.getFields();
        // The main fields in screen order; Chained Attributes is the default source.
        assertEquals("Device Selection=User Choice, Preferred Delivery Method Attribute=null, Attribute Source="
                + "Chained Attributes, Search String=null, Base DN=null, Test User ID=null, Failure Mode=Block User,"
                + " Notification Publisher Failure Mode=Continue",
                defaults(fields));
        // The first table is the delivery method table, and none of its three columns has a
        // default.
        List<FieldDescriptor> columns = screen.getTables().get(0).getRowFields();
        assertEquals("Notification Publisher=null, Contact Attribute=null, Language Properties and Templates Key=null",
                defaults(columns));
        List<FieldDescriptor> advanced = screen.getAdvancedFields();
        // The first six advanced fields have fixed defaults. The seventh, the generator secret, is
        // checked only for its form: 40 lowercase hex characters.
        assertEquals("OTP Length=6, Max OTP Attempts=3, Max OTP Resends=15, Show Success Screens=true, Show Error "
                + "Screens=true, LDAP Search Scope=Include subtree", defaults(advanced.subList(0, 6)));
        assertTrue(defaults(advanced.subList(6, 7)).matches("OTP Generator Secret=[0-9a-f]{40}"));
        // Attribute Source, the third field, offers each registered store as name=id plus Chained
        // Attributes mapped to itself. The choices come out sorted by label.
        assertEquals("Accounts=jdbc, Chained Attributes=Chained Attributes, Cloud=p14c, Directory=ldap, REST=rest",
                options(fields.get(2)));
        // sms was registered before mail, yet E-mail comes first, so publisher choices are sorted
        // by label as well.
        assertEquals("E-mail=mail, Text message=sms", options(columns.get(0)));
        // Cleared again so that the two registrations here do not leak into later tests.
        publishers.clear();
    }
}
