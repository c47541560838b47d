/*
 * Groups the binding ids of the self update classes as aliases of BindingIds keys; the receiver
 * looks up the worker through workerId, while the worker and dispatcher use the keys directly.
 */
package com.facebook.oxygen.common.packages.selfupdate;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/** Module for including the self update event. */
public abstract class SelfUpdateModule extends InjectionModule {
  public static final class SelfUpdateIds {
    public static final int listenersId = BindingIds.BindingKeys.MY_PACKAGE_UPDATED_LISTENERS;
    public static final int dispatcherId = BindingIds.BindingKeys.MY_PACKAGE_UPDATED_DISPATCHER;
    public static final int workerId = BindingIds.BindingKeys.MY_PACKAGE_REPLACED_WORKER;
    public static final int errorReporterId = BindingIds.BindingKeys.INTENT_LOGGER;
  }
}
