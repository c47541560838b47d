/*
 * A URL span that, when tapped, opens its link through URLSpan. It then logs a navigated-to-link
 * event with the URL as url_pressed, plus the app's package and flow id.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import android.content.Context;
import android.text.style.URLSpan;
import android.view.View;

import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;
import com.google.common.collect.ImmutableMap;

class EarlyTosLinkSpan extends URLSpan {
    final String url;
    final AppDetails appDetails;
    final Context context;
    final String flowUuid;
    final EarlyTosController owner;

    EarlyTosLinkSpan(final EarlyTosController controller,
                            final String url,
                            final String url2,
                            final Context context,
                            final AppDetails details,
                            final String flowUuid) {
        super(url);
        this.owner = controller;
        // The logged URL comes from the second argument, and the controller passes the same string
        // for both.
        this.url = url2;
        this.context = context;
        this.appDetails = details;
        this.flowUuid = flowUuid;
    }

    @Override
    public void onClick(final View view) {
        // The link opens before the event is logged.
        super.onClick(view);
        owner.logEvent(
            EarlyTosEvents.NAVIGATED_TO_LINK_EVENT,
            ImmutableMap.of("url_pressed", url),
            context,
            appDetails,
            flowUuid);
    }
}
