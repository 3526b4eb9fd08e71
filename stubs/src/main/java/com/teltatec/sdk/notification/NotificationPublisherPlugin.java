/* Stand-in for the host's SDK: a notification publisher plug-in. */
package com.teltatec.sdk.notification;

import java.util.Map;

public interface NotificationPublisherPlugin {

    PublishResult publishNotification(String eventType, Map<String, String> data, Map<String, String> configuration);
}
