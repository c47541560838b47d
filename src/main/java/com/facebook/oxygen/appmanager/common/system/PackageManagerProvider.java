package com.facebook.oxygen.appmanager.common.system;

import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

/** The app's package manager, for components that take their members from the injector. */
public class PackageManagerProvider {

  public static PackageManager get(InjectionContext injector) {
    return (PackageManager) InjectorRegistry.getInstance(BindingKeys.PACKAGE_MANAGER, injector);
  }
}
