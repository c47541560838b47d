/*
 * ViewModelProvider.Factory that returns the AppSettingsViewModel bound in the injector for any
 * requested class, without looking at modelClass.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

public class AppSettingsViewModelFactory implements ViewModelProvider.Factory {
  private InjectionContext injectionContext;

  /**
   * Creates the factory inside the injector's scope, exiting it in finally.
   */
  public static final AppSettingsViewModelFactory createInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AppSettingsViewModelFactory(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppSettingsViewModelFactory(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public <T extends ViewModel> T create(final Class<T> modelClass) {
    // Unchecked cast: because of erasure, asking for a class other than AppSettingsViewModel or a
    // supertype fails with ClassCastException at the caller's assignment, not here.
    return (T) InjectorRegistry.getInstance(BindingIds.BindingKeys.APP_SETTINGS_VIEW_MODEL, injectionContext);
  }
}
