/* Stand-in for the host's SDK: the outcome of publishing a notification. */
package com.teltatec.sdk.notification;

public class PublishResult {

    public enum NOTIFICATION_STATUS { SUCCESS, FAILURE }

    private final NOTIFICATION_STATUS notificationStatus;

    /** Host side. */
    public PublishResult(NOTIFICATION_STATUS notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    public NOTIFICATION_STATUS getNotificationStatus() {
        return notificationStatus;
    }
}
