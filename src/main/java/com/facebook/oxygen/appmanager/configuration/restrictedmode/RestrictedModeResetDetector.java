/*
 * Decides whether a device may be put back into restricted mode automatically, and stores that
 * decision for RestrictedModeResetManager to act on. Package updates, periodic runs and
 * restricted-mode changes all call detectReset, which recomputes the decision only while none is
 * stored or the stored one still allows a reset. collectResetDecision starts from "reset" and
 * vetoes it for each blocking condition it finds, adding one description per reason. Entering
 * restricted mode first records a reset time in the store, so the next decision computed is vetoed
 * by the "reset before" rule.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.oxygen.common.packages.selfupdate.MyPackageUpdatedListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeChangeType;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.TosAcceptedFlag;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class responsible for detecting whether or not the device should be restricted automatically.
 */
public class RestrictedModeResetDetector
    implements MyPackageUpdatedListener, RestrictedModeChangeListener, PeriodicWorkTask {

  private final Provider<Context> context;
  private final Provider<PartnerCondition> partnerCondition;
  private final Provider<RestrictedModeController> restrictedModeController;
  private final Provider<SharedPreferences> prefs;
  private final Provider<RestrictedModeResetStore> resetStore;
  private final Provider<FirstPartyPackageChecker> firstPartyChecker;
  private final Provider<PackageEnumerator> packageEnumerator;
  private final Provider<PackageManager> packageManager;
  private final Provider<ErrorLogger> errorReporter;
  /**
   * Supplies the RestrictedModeChangeLogger, which receives each saved decision together with the
   * store's current skip reason.
   */
  private final Provider<RestrictedModeChangeLogger> restrictedModeConfig;
  private InjectionContext injectionContext;

  /**
   * The injector scope is held only while constructing, and the finally block exits it even if
   * construction throws.
   */
  public static final RestrictedModeResetDetector getInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new RestrictedModeResetDetector(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public RestrictedModeResetDetector(InjectionContext injector) {
    injectionContext = new InjectionContext(0, injector);
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.partnerCondition = InjectorRegistry.getLazy(BindingIds.BindingKeys.PARTNER_CONDITION, injectionContext);
    this.restrictedModeController =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, injectionContext);
    this.prefs = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    this.resetStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_RESET_STORE, injectionContext);
    this.firstPartyChecker =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_PACKAGE_CHECKER, injectionContext);
    this.packageEnumerator = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_ENUMERATOR, injectionContext);
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.restrictedModeConfig =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CHANGE_LOGGER, injectionContext);
  }

  @Override
  public void onMyPackageUpdated() {
    detectReset();
  }

  @Override
  public void run() {
    detectReset();
  }

  @Override
  public void onRestrictedModeChanged(
      RestrictedModeController controller, RestrictedModeChangeType changeType) {
    // Marking before detecting matters: the fresh reset time makes collectResetDecision add
    // "restricted mode was reset before", and markReset also clears the stored skip reason. Other
    // change types only re-run detection.
    if (changeType == RestrictedModeChangeType.MODE_ENABLED) {
      // record the time restricted mode was entered
      resetStore.get().markReset();
    }
    detectReset();
  }

  @Override
  public String getName() {
    return "RestrictedModeResetDetector";
  }

  /**
   * Detect reset decision. A stored decision that says not to reset is not updated.
   */
  public void detectReset() {
    final ResetDecision decision = resetStore.get().loadDecision();
    // Recomputes on the first run, and also while the stored decision still says yes, so a later
    // veto can still turn a "yes" into a "no".
    if (decision == null || decision.shouldReset) {
      recordDecision();
    }
  }

  /**
   * Computes, saves and logs a decision. Any failure, including a package lookup or a marker-file
   * read, is logged instead of propagated, so the calling callback or periodic task is not
   * aborted. If computing fails, nothing is saved and the previous stored state stays in place.
   */
  private void recordDecision() {
    try {
      final ResetDecision decision = collectResetDecision();
      resetStore.get().saveDecision(decision);
      // The skip reason is read after saving, so the log pairs the new decision with whatever
      // reason was last recorded for skipping.
      restrictedModeConfig.get().logReset(decision, resetStore.get().getSkippedReason());
    } catch (Throwable t) {
      errorReporter.get().logError(
          "RestrictedModeResetDetector_DECISION_DETECTION", "Failed to get detect decision.", t);
    }
  }

  /**
   * The checks are independent and all of them run, so one decision can gather several
   * descriptions. shouldReset stays true only when no check matches. Example: a restricted device
   * with one TOS-accepting first-party app ends with false, "device is restricted" and one "user
   * accepted tos..." entry.
   */
  private ResetDecision collectResetDecision() {
    ResetDecision decision = new ResetDecision();
    // No second time
    decision.lastResetTime = resetStore.get().getLastResetTime();
    if (decision.lastResetTime != 0) {
      decision.shouldReset = false;
      decision.addDescription("restricted mode was reset before");
    }

    // Do not reset if already in restricted mode
    if (restrictedModeController.get().isRestricted()) {
      decision.shouldReset = false;
      decision.addDescription("device is restricted");
    }

    // Do not reset when user manually leaves
    if (restrictedModeController.get().isExitAllowed()) {
      decision.shouldReset = false;
      decision.addDescription("left by user");
    }

    // If restricted mode was exited through a TOS subsystem, do not reset
    String firePartyExitSubsystem =
        prefs.get().getString("/oxygen/app_manager/restricted_mode/exit_subsystem", null);
    if (isTosExitSubsystem(firePartyExitSubsystem)) {
      decision.shouldReset = false;
      decision.addDescription("has TOS exit subsystem " + firePartyExitSubsystem);
    }

    PartnerCondition.PolicyDecision partnerConditionDecision =
        partnerCondition.get().computePolicy();

    // Do not reset while partner conditions restrict the device, unless the signature is old
    if (partnerConditionDecision.combinedPolicy.isRestricted() && !SignatureState.isOldSignature()) {
      decision.shouldReset = false;
      if (partnerConditionDecision.simPolicy.isRestricted()) {
        decision.addDescription("device has restricted sim policy");
      }
      if (partnerConditionDecision.manufacturerPolicy.isRestricted()) {
        decision.addDescription("device has restricted manufacturer policy");
      }
      if (partnerConditionDecision.partnerPolicy.isRestricted()) {
        decision.addDescription("device has restricted partnerId policy");
      }
    }

    // Do not reset when user accepted TOS in a first party app
    List<String> tosAcceptedPackages = findTosAcceptedPackages();
    if (!tosAcceptedPackages.isEmpty()) {
      decision.shouldReset = false;
      for (String packageName : tosAcceptedPackages) {
        decision.addDescription("user accepted tos in the first party app:" + packageName);
      }
    }

    // Do not reset when the unrestricted mode file records a TOS acceptance
    if (readUnrestrictedModeFile().contains("TOS accepted by")) {
      decision.shouldReset = false;
      decision.addDescription("TOS accepted by user");
    }

    return decision;
  }

  /**
   * Null, meaning no exit subsystem was stored, is never a TOS subsystem. Otherwise the value must
   * equal one of four exact strings, compared case-sensitively.
   */
  private boolean isTosExitSubsystem(String firePartyExitSubsystem) {
    if (firePartyExitSubsystem == null) {
      return false;
    }
    return firePartyExitSubsystem.equals("firstparty.tos.active")
        || firePartyExitSubsystem.equals("firstparty.tos.passive")
        || firePartyExitSubsystem.equals("earlytos")
        || firePartyExitSubsystem.equals("stubs");
  }

  private String readUnrestrictedModeFile() {
    // Mode 0 opens a private app directory, which getDir creates if it is missing.
    File dataDir = context.get().getDir("restricted_mode", 0);
    File unrestrictedModeFile =
        new File(dataDir, "unrestricted.mode");
    if (!unrestrictedModeFile.exists()) {
      return "";
    }
    try {
      return Files.asCharSource(unrestrictedModeFile, Charset.defaultCharset()).read();
    } catch (IOException e) {
      // Thrown on unchecked, as the read did before.
      throw new java.io.UncheckedIOException(e);
    }
  }

  private List<String> findTosAcceptedPackages() {
    List<String> tosAccepted = new ArrayList<>();
    // Package lookups inside this block run under a GuardedPackageManager suppression scope, which
    // try-with-resources closes even if the enumeration throws.
    try (GuardedPackageManager.SuppressionScope ignored =
        GuardedPackageManager.suppress()) {
      for (PackageInfo packageInfo : packageManager.get().getInstalledPackages(0 /* basic info */)) {
        if (!isFirstPartyPackage(packageInfo.packageName)) {
          continue;
        }
        int tosFlagSetting = getComponentSetting(
            new ComponentName(packageInfo.packageName,
                "com.facebook.oxygen.preloads.integration.tosacceptance.TosAcceptedFlagComponent"));
        int tosFlagSettingLegacy = getComponentSetting(
            new ComponentName(packageInfo.packageName, TosAcceptedFlag.class.getName()));
        // Either the current component or the legacy TosAcceptedFlag component being explicitly
        // enabled counts as acceptance. DEFAULT, DISABLED or a failed lookup does not.
        if (tosFlagSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            || tosFlagSettingLegacy == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
          tosAccepted.add(packageInfo.packageName);
        }

      }
    }
    return tosAccepted;
  }

  /**
   * Lookup errors, such as for a component that does not exist, are logged and reported as
   * COMPONENT_ENABLED_STATE_DEFAULT, which findTosAcceptedPackages treats as not accepted.
   */
  private int getComponentSetting(ComponentName component) {
    try {
      return packageManager.get().getComponentEnabledSetting(component);
    } catch (Throwable apiException) {
      errorReporter.get().logError(
          "RestrictedModeResetDetector_GET_COMPONENT_SETTING", "Failed to get component setting.",
          apiException);

    }
    return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
  }

  private boolean isFirstPartyPackage(String packageName) {
    String hash = packageEnumerator.get().getSignatureHash(packageName);
    return firstPartyChecker.get().isFirstPartySignature(hash);
  }

  /**
   * A plain mutable result passed between detector, store and manager. RestrictedModeResetStore
   * persists all three fields and rebuilds the object with the three-argument constructor.
   */
  public static class ResetDecision {
    public boolean shouldReset;
    public Set<String> descriptions;
    public long lastResetTime;

    public ResetDecision() {
      // By default, the device should be reset
      this.shouldReset = true;
      this.descriptions = new HashSet<>();
      this.lastResetTime = 0;
    }

    public ResetDecision(boolean shouldReset, Set<String> descriptions, long lastResetTime) {
      this.shouldReset = shouldReset;
      // Keeps the given set itself rather than a copy. The default constructor instead starts with
      // a new empty HashSet.
      this.descriptions = descriptions;
      this.lastResetTime = lastResetTime;
    }

    public void addDescription(String description) {
      descriptions.add(description);
    }
  }
}
