package com.facebook.oxygen.appmanager.ui.notification;

/**
 * Flow kinds a notification can track; the update receiver sends UPDATE_FLOW.
 */
public enum NotificationFlowType {
    STUB_FLOW,
    UPDATE_FLOW,
    PROVISIONING_FLOW,
    HOME_INSTALLATION_FLOW,
    CROSS_INSTALLATION_FLOW
}
