package com.teltatec.adapters.otpadapter.example;

import com.teltatec.adapters.otpadapter.OTPIdpAdapter;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;
import com.teltatec.sdk.notification.StandInNotificationPublisher;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AbstractSelectionFieldDescriptor;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.CustomDataSource;
import org.sourceid.saml20.domain.DataSource;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/**
 * An example host, the host's stand-in: fills the host's registries from a properties file, saves
 * the adapter's configuration as the admin screen does, configures the adapter and then describes
 * it, tests its connection, or serves its sign-on pages and API on 127.0.0.1.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        // Exit status 2 keeps a usage error apart from a refused configuration, which exits with
        // 1.
        if (args.length == 0) {
            System.err.println("usage: java -jar otp-adapter-example.jar HOST_PROPERTIES [describe|test-connection]");
            System.exit(2);
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        // Each "datastore.<id>.<key>" group becomes one data source, registered in id order by the
        // TreeMap. "type" and "description" are removed first, so they are not passed on as
        // settings. Type "Other" builds a CustomDataSource and also removes "driver". Any other
        // type must name a DataSource.DSType constant, or valueOf throws and main ends.
        group(props, "datastore.", new TreeMap<>()).forEach((id, settings) -> {
            String type = settings.remove("type");
            String description = settings.remove("description");
            MgmtFactory.getDataSourceManager().register("Other".equals(type)
                    ? new CustomDataSource(id, description, settings.remove("driver"), settings)
                    : new DataSource(id, description, DataSource.DSType.valueOf(type), settings));
        });
        // Each "publisher.<id>.<key>" group registers one publisher under its id, with its "name"
        // setting; no other key of the group is passed on.
        group(props, "publisher.", new TreeMap<>()).forEach((id, settings) -> MgmtFactory
                .getNotificationPublisherPluginManager().register(id, settings.get("name"),
                        new StandInNotificationPublisher()));

        OTPIdpAdapter adapter = new OTPIdpAdapter();
        AdapterConfigurationGuiDescriptor screen = adapter.getAdapterDescriptor().getGuiDescriptor();
        Map<String, String> fields = new HashMap<>();
        // The whole rest of the name is kept, dots included, so "field.Max OTP Attempts=2" fills
        // the field "Max OTP Attempts".
        props.stringPropertyNames().stream().filter(name -> name.startsWith("field."))
                .forEach(name -> fields.put(name.substring("field.".length()), props.getProperty(name)));
        // Row ids are compared as integers, so row 10 follows row 2 rather than row 1 as text
        // order would put it. The values' order becomes the table's row order. A non-numeric row
        // id makes Integer.valueOf throw.
        List<Map<String, String>> rows = new ArrayList<>(group(props, "row.",
                new TreeMap<String, Map<String, String>>(Comparator.comparing(Integer::valueOf))).values());
        Configuration configuration;
        try {
            // All rows go to the screen's first table; save either builds the Configuration or
            // refuses with a ValidationException.
            configuration = screen.save(fields, Map.of(screen.getTables().get(0).getName(), rows));
        } catch (ValidationException e) {
            System.out.println("Configuration refused: " + e.getMessage());
            System.exit(1);
            // Never reached after exit, but it lets the compiler treat configuration as definitely
            // assigned below.
            return;
        }
        adapter.configure(configuration);

        // Any command other than the two named below, a typo included, starts the server.
        String command = args.length > 1 ? args[1] : "serve";
        if ("describe".equals(command)) {
            describe(screen, adapter);
        } else if ("test-connection".equals(command)) {
            for (ActionDescriptor action : screen.getActions()) {
                // Each screen action runs against the saved configuration, and the text it returns
                // is printed.
                System.out.println(action.getName() + ": " + action.getAction().actionInvoked(configuration));
            }
        } else {
            // "chained.<user>.<attribute>" groups give each user's chained attributes, looked up
            // by user id at sign-on.
            serve(adapter, Integer.parseInt(props.getProperty("port", "8080")), group(props, "chained.", new HashMap<>()));
        }
    }

    /** Keys "prefix[id].[key]" grouped by id (all before the last dot) into the given map. */
    private static <M extends Map<String, Map<String, String>>> M group(Properties props, String prefix, M groups) {
        for (String name : props.stringPropertyNames()) {
            int dot = name.lastIndexOf('.');
            // For prefix "row." and key "row.2.Name" the last dot is at 5, past the prefix length
            // 4, so id "2" gets key "Name". A key such as "row.x" has its last dot at 3 and is
            // skipped. Ids may contain dots: "datastore.a.b.url" gives id "a.b".
            if (name.startsWith(prefix) && dot > prefix.length()) {
                groups.computeIfAbsent(name.substring(prefix.length(), dot), id -> new HashMap<>())
                        .put(name.substring(dot + 1), props.getProperty(name));
            }
        }
        // The caller's map is returned, so the caller chooses the ordering of the ids.
        return groups;
    }

    /** Prints the configuration screen and the API's states with their actions. */
    private static void describe(AdapterConfigurationGuiDescriptor screen, OTPIdpAdapter adapter) {
        System.out.println(adapter.getAdapterDescriptor().getType() + ": " + screen.getDescription());
        for (TableDescriptor table : screen.getTables()) {
            System.out.println("Table " + table.getName() + ": " + oneLine(table.getDescription()));
            table.getRowFields().forEach(field -> describe("  Column ", field));
        }
        screen.getFields().forEach(field -> describe("Field ", field));
        screen.getAdvancedFields().forEach(field -> describe("Advanced field ", field));
        for (ActionDescriptor action : screen.getActions()) {
            System.out.println("Action " + action.getName() + ": " + oneLine(action.getDescription()));
        }
        // Each state of the API spec is listed with its action ids, in the spec's order.
        for (AuthnStateSpec<?> state : adapter.getApiSpec().getStates()) {
            System.out.println("API state " + state.getStatus() + ", actions: " + state.getActions().stream()
                    .map(AuthnActionSpec::getId).collect(Collectors.joining(", ")));
        }
    }

    private static void describe(String kind, FieldDescriptor field) {
        // A default is shown only when one is set; selection fields also list each option as name
        // -> value.
        System.out.println(kind + field.getName() + (field.getDefaultValue() == null ? ""
                : " (default \"" + field.getDefaultValue() + "\")"));
        if (field instanceof AbstractSelectionFieldDescriptor) {
            System.out.println("    options: " + ((AbstractSelectionFieldDescriptor) field).getOptionValues().stream()
                    .map(option -> option.getName() + " -> " + option.getValue()).collect(Collectors.joining(", ")));
        }
        System.out.println("    " + oneLine(field.getDescription()));
    }

    private static String oneLine(String text) {
        // Each run of newlines with its surrounding whitespace becomes one space, so "a \n\n  b"
        // prints as "a b"; null gives "".
        return text == null ? "" : text.replaceAll("\\s*\\n+\\s*", " ");
    }

    private static void serve(OTPIdpAdapter adapter, int port, Map<String, Map<String, String>> chained)
            throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to the loopback address only, so other machines cannot reach the pages.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new SsoServlet(adapter, chained)), "/sso/*");
        server.setHandler(context);
        server.start();
        System.out.println("Sign on at http://127.0.0.1:" + port + "/sso?user=<id>");
        // Blocks main until the server stops.
        server.join();
    }
}
