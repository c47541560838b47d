/*
 * Sends flow analytics events for one install or update flow. Every event is tagged with
 * identifiers from the FlowParams it was built with. FlowEventLoggerProvider creates the instance
 * inside an injection scope, and logFlowEvent then fills each sampled event with any caller
 * parameters followed by the flow's fixed ones.
 */
package com.facebook.oxygen.appmanager.ui.landing.analytics;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

public class FlowEventLogger {
  public FlowEventLogger(InjectionContext context, FlowParams flowParams) {
    injectionScope = new InjectionContext(0, context);
    loggerProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionScope);
    this.flowParams = flowParams;
  }

  public void logFlowEvent(EventType event) {
    // Logs the event with only the flow's fixed parameters.
    logFlowEvent(event, null);
  }

  /**
   * Nothing is added or sent unless the builder reports the event as sampled. Caller entries are
   * added before the fixed keys; a null map adds no caller entries.
   */
  public void logFlowEvent(EventType event, ImmutableMap<String, String> logMap) {
    EventBuilder log = loggerProvider.get().log(event);
    if (log.isSampled()) {
      if (logMap != null) {
        Iterator iterator = logMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          log.addParam((String) entry.getKey(), (String) entry.getValue());
        }
      }
      // The package label, not the package name, is sent under the "package_name" key.
      log.addParam("package_name", flowParams.getPackageLabel());
      // The flow is tagged "update" when isUpdate is set and "install" otherwise.
      log.addParam("flow", flowParams.isUpdate() ? "update" : "install");
      // getUuid creates the uuid the first time it is called, so the first logged event fixes it
      // for the rest of the flow.
      log.addParam("uuid", flowParams.getUuid());
      log.addParam("session_id", flowParams.getSessionId());
      log.log();
    }
  }

  private final FlowParams flowParams;
  private final Provider<com.facebook.oxygen.common.analytics.AnalyticsLogger> loggerProvider;
  private InjectionContext injectionScope;
}
