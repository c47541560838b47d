package com.facebook.oxygen.appmanager.sso.analytics;

import com.facebook.analytics2.logger.EventType;

/** Events of the employee SSO session: a new owner package, and a cleared token. */
public class SsoEvents {
  public static final EventType SSO_SOURCE_CHANGED =
      EventType.create("sso", "oxygen_sso_source_changed");

  public static final EventType SSO_TOKEN_CLEARED =
      EventType.create("sso", "oxygen_sso_token_cleared");
}
