/*
 * Configures ZIP verification with a kill-switch flag lookup and a listener that counts ZIP
 * compatibility events. The three providers for flags, counters and error logging are resolved
 * only when a flag check or counter bump runs. One listener is built in the constructor and
 * returned on every request, so all events go through the same counter code.
 */
package com.facebook.oxygen.appmanager.common.verification;

import android.annotation.SuppressLint;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.verification.ZipVerifier;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

@Nullsafe(value = Nullsafe.Mode.LOCAL)
public class ZipCompatVerifierConfig implements ZipVerifier.Config {
  private final Provider<FeatureFlags> killSwitches;
  private final Provider<CountersStore> compatCounter;
  private final Provider<ErrorLogger> errorReporter;
  /**
   * This is a single listener shared by every caller of getCompatListener.
   */
  private final ZipCompatCounter compatListener;
  private InjectionContext injectionContext;

  public static final ZipCompatVerifierConfig getInstance(InjectionContext injector) {
    return (ZipCompatVerifierConfig)
        InjectorRegistry.getInstance(
            VerifierModule.VerifierIds.ZIP_COMPAT_VERIFIER_CONFIG,
            injector,
            null);
  }

  public static final ZipCompatVerifierConfig create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ZipCompatVerifierConfig(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ZipCompatVerifierConfig(InjectionContext injector) {
    this.killSwitches =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.FEATURE_FLAGS,
            injectionContext);
    this.compatCounter =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.COUNTERS_STORE,
            injectionContext);
    this.errorReporter =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.ERROR_LOGGER,
            injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
    // The listener is an inner class, so it reaches this instance's counter and error providers.
    compatListener = new ZipCompatCounter();
  }

  @Override
  public boolean isKillSwitchEnabled() {
    // The flag name matches the ZIP compat entry in KillSwitchDefaults, whose default is false.
    return killSwitches.get().isEnabled("appmanager_zip_compat_killswitch");
  }

  @Override
  public ZipVerifier.CompatListener getCompatListener() {
    return compatListener;
  }

  /**
   * Each callback bumps a counter under a fixed key such as "/zip_compat/no_eocd". This lets the
   * counts be split by which compatibility path the verifier took.
   */
  private final class ZipCompatCounter implements ZipVerifier.CompatListener {

    @Override
    public void onNoEocd() {
      bumpCounter("/zip_compat/no_eocd");
    }

    @Override
    public void onZip64EocdFound() {
      bumpCounter("/zip_compat/zip64_eocd_found");
    }

    @Override
    public void onMaybeZip64() {
      bumpCounter("/zip_compat/maybe_zip64");
    }

    @Override
    public void onNotZip64() {
      bumpCounter("/zip_compat/not_zip64");
    }

    @Override
    public void onKillSwitchEnabled() {
      bumpCounter("/zip_compat/kill_switch_enabled");
    }

    @Override
    public void onKillSwitchFetchFailed() {
      bumpCounter("/zip_compat/kill_switch_fetch_failed");
    }

    @SuppressLint("CatchGeneralException")
    private void bumpCounter(String keySuffix) {
      // Any exception from resolving the store or incrementing is caught and logged under the
      // "AppManagerZipVerifierConfig" tag, so a counting failure never propagates into the
      // verifier callback.
      try {
        compatCounter.get().incrementCounter(keySuffix);
      } catch (Exception e) {
        // We swallow the exception.
        errorReporter
            .get()
            .logError(
                "AppManagerZipVerifierConfig",
                "ZIP compat counter bump failed",
                e);
      }
    }
  }
}
