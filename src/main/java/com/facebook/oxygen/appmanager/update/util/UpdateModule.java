/*
 * Groups four binding keys under one injection module: the apk inspector, release filter factory,
 * safe file name util and modularity gate.
 */
package com.facebook.oxygen.appmanager.update.util;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public class UpdateModule extends InjectionModule {
  /**
   * These constants only alias existing BindingKeys values.
   */
  public static final class UpdateModuleIds {
    public static final int FIRST_RES = BindingIds.BindingKeys.APK_INSPECTOR_ID;
    public static final int SECOND_RES = BindingIds.BindingKeys.RELEASE_FILTER_FACTORY_ID;
    public static final int THIRD_RES = BindingIds.BindingKeys.SAFE_FILE_NAME_UTIL_ID;
    public static final int FOURTH_RES = BindingIds.BindingKeys.MODULARITY_GATE_ID;
  }
}
