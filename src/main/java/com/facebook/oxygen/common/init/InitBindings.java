/*
 * Gathers the integer binding keys of the init package under one nested holder, so the classes
 * here look them up as InitBindings.Keys names; the abstract module itself declares nothing else.
 */
package com.facebook.oxygen.common.init;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionModule;

@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class InitBindings extends InjectionModule {

  /**
   * Each constant only mirrors its BindingIds.BindingKeys counterpart, so a key added there has to
   * be added here as well before the init classes can look it up under this name.
   */
  public static final class Keys {
    public static final int lowPriorityListeners = BindingIds.BindingKeys.lowPriorityListeners;
    public static final int initListeners = BindingIds.BindingKeys.initListeners;
    public static final int highPriorityListeners = BindingIds.BindingKeys.highPriorityListeners;
    public static final int lowPriorityInitializers = BindingIds.BindingKeys.lowPriorityInitializers;
    public static final int exceptionHandlers = BindingIds.BindingKeys.exceptionHandlers;
    public static final int highPriorityInitializers = BindingIds.BindingKeys.highPriorityInitializers;
    public static final int initDispatcher = BindingIds.BindingKeys.initDispatcher;
    public static final int initGate = BindingIds.BindingKeys.initGate;
    public static final int debugDumperKey = BindingIds.BindingKeys.debugDumperKey;
    public static final int startupKey = BindingIds.BindingKeys.startupKey;
    public static final int shutdownKey = BindingIds.BindingKeys.shutdownKey;
  }
}
