/* Stand-in for the host's SDK: the registry of notification publisher instances. */
package org.sourceid.saml20.domain.mgmt;

import com.teltatec.sdk.notification.NotificationPublisherPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sourceid.saml20.domain.ConfigurablePluginInstance;

public class NotificationPublisherPluginManager {

    private final Map<String, ConfigurablePluginInstance> instances = new LinkedHashMap<>();

    /** Host side: registers an instance, replacing one of the same id. */
    public synchronized void register(String id, String name, NotificationPublisherPlugin plugin) {
        instances.put(id, new ConfigurablePluginInstance(id, name, plugin));
    }

    /** Host side. */
    public synchronized void clear() {
        instances.clear();
    }

    public synchronized Collection<ConfigurablePluginInstance> getInstances() {
        return new ArrayList<>(instances.values());
    }

    /** The publisher of that instance id, or null. */
    public synchronized NotificationPublisherPlugin getNotificationSenderPlugin(String id) {
        ConfigurablePluginInstance instance = instances.get(id);
        return instance == null ? null : instance.getPlugin();
    }
}
