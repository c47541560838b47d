package com.facebook.oxygen.appmanager.ui.notification;

/**
 * Different group name notifications that can be fired off
 */
public enum NotificationGroupType {
    /**
     *  Groups successful update notifications
     */
    SUCCESSFUL_UPDATE("successful_update");

    /**
     * The enum's name() still returns the constant name. This field holds the lowercase group key.
     */
    public final String name;

    NotificationGroupType(final String name) {
        this.name = name;
    }
}
