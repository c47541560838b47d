package com.facebook.oxygen.appmanager.analytics;

import com.facebook.analytics2.logger.an;
import com.facebook.inject.ad;
import com.facebook.inject.af;
import com.facebook.inject.ai;
import com.facebook.inject.ar;
import com.facebook.oxygen.common.analytics.ResultListener;

/**
 * This result listener adds version information to analytics events.
 */
public class VersionInfoLogger implements ResultListener {
  private final ai<InstalledAppVersions> versionsProvider;
  private ad injectionContext;

  /**
   * Creates a new instance within the given injector's scope.
   */
  public static final VersionInfoLogger create(af injector, Object unused) {
    // The finally block runs ar.a() even if the constructor throws, so the ar.a(injector) call is
    // always paired.
    try {
      ar.a(injector);
      return new VersionInfoLogger(injector);
    } finally {
      ar.a();
    }
  }

  public VersionInfoLogger(af injector) {
    // injectionContext is still null when the provider is requested
    this.versionsProvider =
        ar.b(com.facebook.o.a_2.d.kW, injectionContext);
    this.injectionContext = new ad(0, injector);
  }

  @Override
  public void addVersionParams(an logger) {
    // A fresh snapshot is taken on every call, so each call repeats all package lookups.
    InstalledAppVersions.VersionSnapshot versions =
        versionsProvider.get().getVersions();

    // Names go through b and codes through a, and only non-null values are added. A missing do
    // package adds no do_ keys. A missing am, in or tr package still logs its name as
    // "not_installed" but adds no code.
    if (versions.amVersionName != null) {
      logger.b("am_vn", versions.amVersionName);
    }
    if (versions.amVersionCode != null) {
      logger.a("am_vc", versions.amVersionCode);
    }
    if (versions.inVersionName != null) {
      logger.b("in_vn", versions.inVersionName);
    }
    if (versions.inVersionCode != null) {
      logger.a("in_vc", versions.inVersionCode);
    }
    if (versions.trVersionName != null) {
      logger.b("tr_vn", versions.trVersionName);
    }
    if (versions.trVersionCode != null) {
      logger.a("tr_vc", versions.trVersionCode);
    }
    if (versions.doVersionName != null) {
      logger.b("do_vn", versions.doVersionName);
    }
    if (versions.doVersionCode != null) {
      logger.a("do_vc", versions.doVersionCode);
    }
  }
}
