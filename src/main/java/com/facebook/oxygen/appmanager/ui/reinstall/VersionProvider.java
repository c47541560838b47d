package com.facebook.oxygen.appmanager.ui.reinstall;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.params.ExperimentParams;

/**
 * Which text of the reinstall notification to show: version 1 or 2 of the title and of the body,
 * as the experiment assigns them; version 1 of each when it assigns none.
 */
public class VersionProvider {
  private final Provider<QuickExperimentProvider> qeStore;

  public static final VersionProvider create(InjectionContext injector, Object unused) {
    return new VersionProvider(injector);
  }

  public VersionProvider(InjectionContext injector) {
    this.qeStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, injector);
  }

  public int getTitleVersion() {
    return qeStore.get().getInt(0, ExperimentParams.REINSTALL_TITLE_VERSION, 1);
  }

  public int getBodyVersion() {
    return qeStore.get().getInt(0, ExperimentParams.REINSTALL_BODY_VERSION, 1);
  }
}
