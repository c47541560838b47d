/*
 * Injection module whose nested constant exposes the installer-client-module binding key as its
 * feature id.
 */
package com.facebook.oxygen.appmanager.installer.module;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public class InstallerClientModule extends InjectionModule {
  public static final class Constants {
    public static final int featureId = BindingIds.BindingKeys.INSTALLER_CLIENT_MODULE;
  }
}
