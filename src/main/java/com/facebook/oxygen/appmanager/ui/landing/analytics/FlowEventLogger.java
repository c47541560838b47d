package com.facebook.oxygen.appmanager.ui.landing.analytics;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventConfig;
import com.facebook.ids.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionScope;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Logs flow events tagged with the package label, flow kind and ids from one FlowParams.
 */
public class FlowEventLogger {
  public FlowEventLogger(InjectionContext context, FlowParams flowParams) {
    // Requested before the scope is set; resolves through the pushed injector.
    loggerProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER, injectionScope);
    injectionScope = new InjectionScope(0, context);
    this.flowParams = flowParams;
  }

  /**
   * Same as the two-argument form with no extra entries.
   */
  public void logFlowEvent(EventConfig event) {
    logFlowEvent(event, null);
  }

  public void logFlowEvent(EventConfig event, ImmutableMap<String, String> logMap) {
    EventBuilder log = loggerProvider.get().log(event);
    if (log.isSampled()) {
      // Caller entries are added before the fixed keys; a null map adds none.
      if (logMap != null) {
        Iterator iterator = logMap.j().a();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          log.addString((String) entry.getKey(), (String) entry.getValue());
        }
      }
      log.addString("package_name", flowParams.getPackageLabel());
      log.addString("flow", flowParams.isUpdate() ? "update" : "install");
      // getUuid creates and caches a uuid on first call, so logging assigns one to flowParams if
      // it had none.
      log.addString("uuid", flowParams.getUuid());
      log.addString("current_locale", flowParams.getSessionId());
      log.send();
    }
  }

  private final FlowParams flowParams;
  private final Provider<com.facebook.oxygen.common.analytics.AnalyticsLogger> loggerProvider;
  private InjectionScope injectionScope;
}
