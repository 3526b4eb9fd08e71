/* Stand-in for the host's SDK: the host's process-wide registries. */
package org.sourceid.saml20.domain.mgmt;

public class MgmtFactory {

    private static final DataSourceManager DATA_SOURCE_MANAGER = new DataSourceManager();
    private static final NotificationPublisherPluginManager NOTIFICATION_PUBLISHER_PLUGIN_MANAGER =
            new NotificationPublisherPluginManager();

    public static DataSourceManager getDataSourceManager() {
        return DATA_SOURCE_MANAGER;
    }

    public static NotificationPublisherPluginManager getNotificationPublisherPluginManager() {
        return NOTIFICATION_PUBLISHER_PLUGIN_MANAGER;
    }
}
