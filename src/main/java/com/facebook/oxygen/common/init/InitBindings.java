package com.facebook.oxygen.common.init;

import com.facebook.ids.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionModule;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class InitBindings extends InjectionModule {

  /**
   * Aliases for the BindingIds entries of the same name. They are passed to
   * ServiceLocator.getInstance to fetch this module's sets, dispatcher and gate.
   */
  public static final class Keys {
    public static final int lowPriorityListeners = BindingIds.Ids.lowPriorityListeners;
    public static final int initListeners = BindingIds.Ids.initListeners;
    public static final int highPriorityListeners = BindingIds.Ids.highPriorityListeners;
    public static final int lowPriorityInitializers = BindingIds.Ids.lowPriorityInitializers;
    public static final int exceptionHandlers = BindingIds.Ids.exceptionHandlers;
    public static final int highPriorityInitializers = BindingIds.Ids.highPriorityInitializers;
    public static final int initDispatcher = BindingIds.Ids.initDispatcher;
    public static final int initGate = BindingIds.Ids.initGate;
    public static final int debugDumperKey = BindingIds.Ids.debugDumperKey;
    public static final int startupKey = BindingIds.Ids.startupKey;
    public static final int shutdownKey = BindingIds.Ids.shutdownKey;
  }
}
