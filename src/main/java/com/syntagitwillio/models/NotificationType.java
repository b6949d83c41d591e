package com.syntagitwillio.models;

/**
 * The notifications the module posts through SyntagiNotificationManager; the code is the
 * notification id.
 */
public enum NotificationType {
    VIDEO_CALL_MISSED_CALL("Missed video call", 1000013);

    public final String title;
    private final int code;

    NotificationType(String title, int code) {
        this.title = title;
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
