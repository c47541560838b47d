/*
 * Analytics event types for the mobile-site terms flow, all in one category. They cover the
 * handler's link parameters and the handler link becoming verified or not verified.
 */
package com.facebook.oxygen.appmanager.ui.msitetos;

import com.facebook.analytics2.logger.EventType;

class MSiteTosEvents {
    public static final EventType paramsEvent = EventType.create("msite_tos", "appmanager_msite_tos_params");
    public static final EventType applinkNotVerifiedEvent = EventType.create("msite_tos", "appmanager_msite_tos_applink_not_verified");
    public static final EventType applinkVerifiedEvent = EventType.create("msite_tos", "appmanager_msite_tos_applink_verified");
}
