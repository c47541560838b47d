package com.facebook.oxygen.appmanager.analytics;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.analytics.ResultListener;

/**
 * This result listener adds version information to analytics events.
 */
public class VersionInfoLogger implements ResultListener {
  private final Provider<InstalledAppVersions> versionsProvider;
  private InjectionContext injectionContext;

  /**
   * Creates a new instance within the given injector's scope.
   */
  public static final VersionInfoLogger create(InjectionContext injector, Object unused) {
    // The finally block runs ar.a() even if the constructor throws, so the ar.a(injector) call is
    // always paired.
    try {
      InjectorRegistry.enterScope(injector);
      return new VersionInfoLogger(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public VersionInfoLogger(InjectionContext injector) {
    // injectionContext is still null here, so the provider is requested from the injector argument
    this.versionsProvider =
        InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.INSTALLED_APP_VERSIONS, injector);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onResult(EventBuilder logger) {
    // A fresh snapshot is taken on every call, so each call repeats all package lookups.
    InstalledAppVersions.VersionSnapshot versions =
        versionsProvider.get().getVersions();

    // Names and codes both go through addParam, and only non-null values are added. A missing do
    // package adds no do_ keys. A missing am, in or tr package still logs its name as
    // "not_installed" but adds no code.
    if (versions.amVersionName != null) {
      logger.addParam("am_vn", versions.amVersionName);
    }
    if (versions.amVersionCode != null) {
      logger.addParam("am_vc", versions.amVersionCode);
    }
    if (versions.inVersionName != null) {
      logger.addParam("in_vn", versions.inVersionName);
    }
    if (versions.inVersionCode != null) {
      logger.addParam("in_vc", versions.inVersionCode);
    }
    if (versions.trVersionName != null) {
      logger.addParam("tr_vn", versions.trVersionName);
    }
    if (versions.trVersionCode != null) {
      logger.addParam("tr_vc", versions.trVersionCode);
    }
    if (versions.doVersionName != null) {
      logger.addParam("do_vn", versions.doVersionName);
    }
    if (versions.doVersionCode != null) {
      logger.addParam("do_vc", versions.doVersionCode);
    }
  }
}
