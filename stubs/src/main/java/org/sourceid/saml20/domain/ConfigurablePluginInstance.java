/* Stand-in for the host's SDK: a configured plug-in instance, such as a notification publisher. */
package org.sourceid.saml20.domain;

import com.teltatec.sdk.notification.NotificationPublisherPlugin;

public class ConfigurablePluginInstance {

    private final String id;
    private final String name;
    private final NotificationPublisherPlugin plugin;

    /** Host side. */
    public ConfigurablePluginInstance(String id, String name, NotificationPublisherPlugin plugin) {
        this.id = id;
        this.name = name;
        this.plugin = plugin;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Host side. */
    public NotificationPublisherPlugin getPlugin() {
        return plugin;
    }
}
