/*
 * Supplies a fixed attribution category, an integer id and the name "softrestrictedmode", through
 * the AttributionCategory interface; create ignores both arguments and builds a new instance on
 * each call.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.config;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.preloads.platform.support.http.attribution.AttributionCategory;

@Nullsafe(Nullsafe.Mode.LOCAL)
public final class SoftRestrictedModeConfig implements AttributionCategory {

  public static final SoftRestrictedModeConfig create(
      InjectionContext injectionContext,
      Object obj) {
    return new SoftRestrictedModeConfig();
  }

  @Override
  public int getId() {
    return 48059;
  }

  @Override
  public String getName() {
    return "softrestrictedmode";
  }
}
