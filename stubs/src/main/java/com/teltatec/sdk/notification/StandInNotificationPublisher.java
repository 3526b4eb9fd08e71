/* Stand-in for the host's e-mail and SMS notification publishers, which send through servers that
   can't be had here: it delivers by printing one line to standard output. */
package com.teltatec.sdk.notification;

import java.util.Map;

public class StandInNotificationPublisher implements NotificationPublisherPlugin {

    private static final String CONFIG = "com.teltatec.notification.config.";

    /**
     * Prints the event type, destination address, template name, locale and data (the passcode),
     * and answers SUCCESS; with no destination it answers FAILURE.
     */
    @Override
    public PublishResult publishNotification(String eventType, Map<String, String> data,
                                             Map<String, String> configuration) {
        String destination = configuration.get(CONFIG + "destination.address");
        if (destination == null || destination.isBlank()) {
            return new PublishResult(PublishResult.NOTIFICATION_STATUS.FAILURE);
        }
        System.out.println("Notification " + eventType + " to " + destination + ", template "
                + configuration.get(CONFIG + "template.name") + ", locale " + configuration.get(CONFIG + "locale")
                + ", data " + data);
        return new PublishResult(PublishResult.NOTIFICATION_STATUS.SUCCESS);
    }
}
