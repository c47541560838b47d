/*
 * Keeps four persistent integer tallies in SharedPreferences: failed installs, cancelled installs,
 * launches and displays of the launch upsell dialog. Each record method reads the current value
 * through its matching getter and writes that value plus one, but only when the package name is
 * "com.facebook.katana"; any other name is ignored. getInstance builds an instance inside an
 * injector scope, and the preferences object is fetched lazily on first use.
 */
package com.facebook.oxygen.appmanager.ui.installtracking;

import android.content.SharedPreferences;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class InstallCounters {
  private static final String NUMBER_OF_INSTALL_FAILS_KEY = "shared_prefs_key_number_of_install_fails";
  private static final String NUMBER_OF_INSTALL_CANCELS_KEY =
      "shared_prefs_key_number_of_install_cancels";
  private static final String NUMBER_OF_LAUNCHES_KEY =
      "shared_prefs_key_number_of_launches";
  private static final String NUMBER_OF_LAUNCH_UPSELL_DIALOG_SHOWN_KEY =
      "shared_prefs_key_number_of_launch_upsell_dialog_shown";
  // Resolved while the injection context below is still unassigned.
  private final Provider<SharedPreferences> sharedPreferences =
      InjectorRegistry.getLazy(
          com.facebook.bindings.BindingIds.BindingKeys.SHARED_PREFERENCES, this.injector);
  private InjectionContext injector;

  /**
   * The scope is entered before construction and exited in the finally block, so it is left even
   * if the constructor throws.
   */
  public static final InstallCounters getInstance(final InjectionContext injectionContext, final Object context) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new InstallCounters(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  /**
   * The given context is wrapped in a new InjectionContext rather than stored directly.
   */
  public InstallCounters(final InjectionContext injector) {
    this.injector = new InjectionContext(0, injector);
  }

  /**
   * A null packageName throws NullPointerException because equals is called on it. For a stored
   * count of 3 this writes 4; apply updates the in-memory value at once and writes to disk
   * asynchronously.
   */
  public void recordInstallFail(String packageName) {
    if (packageName.equals("com.facebook.katana")) {
      sharedPreferences.get().edit()
          .putInt(NUMBER_OF_INSTALL_FAILS_KEY, getInstallFails() + 1)
          .apply();
    }
  }

  public void recordInstallCancel(String packageName) {
    if (packageName.equals("com.facebook.katana")) {
      sharedPreferences.get().edit()
          .putInt(NUMBER_OF_INSTALL_CANCELS_KEY, getInstallCancels() + 1)
          .apply();
    }
  }

  public void recordLaunch(String packageName) {
    if (packageName.equals("com.facebook.katana")) {
      sharedPreferences.get().edit()
          .putInt(NUMBER_OF_LAUNCHES_KEY, getLaunches() + 1)
          .apply();
    }
  }

  public void recordLaunchUpsellShown(String packageName) {
    if (packageName.equals("com.facebook.katana")) {
      sharedPreferences.get().edit()
          .putInt(NUMBER_OF_LAUNCH_UPSELL_DIALOG_SHOWN_KEY, getLaunchUpsellShownCount() + 1)
          .apply();
    }
  }

  /**
   * getInt returns 0 when the key has never been written, so the first recorded failure stores 1;
   * the other three getters follow the same rule.
   */
  public int getInstallFails() {
    return sharedPreferences.get().getInt(NUMBER_OF_INSTALL_FAILS_KEY, 0);
  }

  public int getInstallCancels() {
    return sharedPreferences.get().getInt(NUMBER_OF_INSTALL_CANCELS_KEY, 0);
  }

  public int getLaunches() {
    return sharedPreferences.get().getInt(NUMBER_OF_LAUNCHES_KEY, 0);
  }

  public int getLaunchUpsellShownCount() {
    return sharedPreferences.get().getInt(NUMBER_OF_LAUNCH_UPSELL_DIALOG_SHOWN_KEY, 0);
  }
}
