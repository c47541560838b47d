/*
 * Declares the binding id under which the permission list adapter is registered.
 */
package com.facebook.oxygen.appmanager.ui.permission;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public class PermissionModule extends InjectionModule {
  public static final class Ids {
    public static final int resourceId = BindingIds.BindingKeys.PERMISSION_LIST_ADAPTER_ID;
  }
}
