package com.facebook.oxygen.appmanager.ui.appdetails;

import android.text.style.URLSpan;
import android.view.View;

import com.facebook.oxygen.appmanager.ui.earlytos.EarlyTosEvents;
import com.google.common.collect.ImmutableMap;

/** URL span that logs a flow event with the pressed url when the link is clicked. */
class LoggingUrlSpan extends URLSpan {
  final AppDetailsFragment host;
  final String url;

  /**
   * property is the link target given to URLSpan; url is only the value logged as url_pressed, and
   * the two may differ.
   */
  LoggingUrlSpan(AppDetailsFragment host, String property, String url) {
    super(property);
    this.host = host;
    this.url = url;
  }

  @Override
  public void onClick(View widget) {
    // URLSpan handles the click first, then the navigation is logged.
    super.onClick(widget);
    host.landingLogger.logFlowEvent(
        EarlyTosEvents.NAVIGATED_TO_LINK_EVENT, ImmutableMap.of("url_pressed", url));
  }
}
