/*
 * Builds and sends one stub-install structured log event, filled with version numbers from
 * InstalledAppVersions. createInstance pushes the injection scope so the constructor's provider
 * lookups resolve, and each logEvent call then builds a fresh event from the providers. Nothing is
 * written unless the event is sampled.
 */
package com.facebook.oxygen.appmanager.ui.landing.analytics;

import com.facebook.analytics.structuredlogger.appmanager.StubInstallEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.InstalledAppVersions;

import java.util.Map;

public class AnalyticsLogger {
  /**
   * The scope is popped in finally, so a failing constructor cannot leave the registry inside this
   * context.
   */
  public static final AnalyticsLogger createInstance(InjectionContext context, Object unused) {
    try {
      InjectorRegistry.enterScope(context);
      return new AnalyticsLogger(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AnalyticsLogger(InjectionContext context) {
    // Providers are requested before the scope is set; they resolve through the pushed injector.
    loggerProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.STRUCTURED_LOGGER_ID, injectionScope);
    configProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALLED_APP_VERSIONS, injectionScope);
    injectionScope = new InjectionContext(0, context);
  }

  /**
   * Only a sampled event touches the version provider. event and source are optional and are left
   * unset when null, while step, targetPackage and site are always set, even when null.
   */
  public void logEvent(String event, String step, String source, String targetPackage, String site){
    StubInstallEvent log = StubInstallEvent.Factory.create(loggerProvider.get());
    if(log.isSampled()){
      InstalledAppVersions.VersionSnapshot snapshot = configProvider.get().getVersions();
      log.setAmVersionName(snapshot.amVersionName)
          .setAmVersionCode(snapshot.amVersionCode)
          .setInVersionName(snapshot.inVersionName)
          .setInVersionCode(snapshot.inVersionCode)
          .setStep(step)
          .setTargetPackage(targetPackage)
          .setSite(site)
          .setExtras((Map) null);
      if(event != null){
        log.setEvent(event);
      }
      if(source != null){
        log.setSource(source);
      }
      log.log();
    }
  }


  /**
   * Each provider looks up its dependency when get() is called, so logEvent sees the current
   * bindings.
   */
  private final Provider<StructuredLogger> loggerProvider;
  private final Provider<InstalledAppVersions> configProvider;
  private InjectionContext injectionScope;
}
