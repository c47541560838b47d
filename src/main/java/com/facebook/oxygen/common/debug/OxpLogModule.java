/*
 * Injection module that builds the OxpLogImpl. provideOxpLog looks up a tag string under the
 * log-writer binding and takes the error logger from ErrorReportingModule. It then hands both to
 * createOxpLog.
 */
package com.facebook.oxygen.common.debug;

import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;

public abstract class OxpLogModule extends InjectionModule {
  
  public static final OxpLogImpl provideOxpLog(InjectionContext $ic, Object omv) {
      return createOxpLog(getLogTag($ic), ErrorReportingModule.getErrorLogger($ic));
  }
  
  public static final String getLogTag(InjectionContext $ic) {
    // The looked-up instance is cast to String, so a binding that yields any other type makes this
    // throw ClassCastException.
    return (String)InjectorRegistry.getInstance(LogProviderIds.logWriterId, $ic, null);
  }
  
  public static OxpLogImpl createOxpLog(String tag, ErrorLogger errorReporter) {
      // Creates a new logger on each call; nothing is cached in this module.
      return new OxpLogImpl(tag, errorReporter);
  }
  
  /**
   * Integer binding ids re-exported under local names. Each one only copies a BindingKeys
   * constant.
   */
  public static final class LogProviderIds {
    public static final int oxpLogId = BindingIds.BindingKeys.OXP_LOG;
    
    public static final int logWriterId = BindingIds.BindingKeys.LOG_WRITER;

    public static final int errorReporterId = BindingIds.BindingKeys.INTENT_LOGGER;

    public static final int logLevelControllerId = BindingIds.BindingKeys.LOG_LEVEL_CONTROLLER;

    public static final int configId = BindingIds.BindingKeys.CONFIG;

    public static final int tagId = BindingIds.BindingKeys.TAG;
  }

}
