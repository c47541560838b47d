/*
 * Supplies the update feature's dependency bindings. The three provide methods that take an
 * injector and an unread second argument build a zip verifier from the injector's
 * ZipCompatVerifierConfig, a verifier registry holding one full-APK verifier, and an APK parser
 * backed by the system PackageManager. Each delegates to a package-private create method that
 * takes plain arguments, so the construction itself needs no injection context. ResourceIds copies
 * the shared binding keys into local numbered constants, and the remaining provide methods return
 * Providers looked up in InjectorRegistry by those keys or by keys taken straight from BindingIds.
 */
package com.facebook.oxygen.appmanager.update;

import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.common.verification.ZipCompatVerifierConfig;
import com.facebook.oxygen.common.apklite.ApkLiteParser;
import com.facebook.oxygen.common.signing.FullApkVerifier;
import com.facebook.oxygen.common.signing.registry.VerifierRegistry;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.ZipVerifier;

/**
 * Abstract and made up only of static members, so it is not instantiated directly; callers reach
 * it through its static provide methods.
 */
public abstract class UpdateModule extends InjectionModule {

  /**
   * Resolves ZipCompatVerifierConfig from the same injector before building, so the verifier is
   * configured by whatever that injector binds; the second argument is not read.
   */
  public static final ZipVerifier provideVerifier(InjectionContext injector, Object ignored) {
    return createVerifier(ZipCompatVerifierConfig.getInstance(injector));
  }

  /**
   * Returns a VerifierRegistry produced by createUpdateStateStore; neither argument is read, and
   * each call builds a new registry rather than reusing one.
   */
  public static final VerifierRegistry provideUpdateStateStore(
      InjectionContext injector, Object ignored) {
    return createUpdateStateStore();
  }

  /**
   * Fetches the PackageManager through SystemServiceModule from the given injector and wraps it in
   * a new ApkLiteParser; the second argument is not read.
   */
  public static final ApkLiteParser provideApkLiteInfo(InjectionContext injector, Object ignored) {
    return createApkLiteInfo(SystemServiceModule.getPackageManager(injector));
  }

  /* package */ static VerifierRegistry createUpdateStateStore() {
    // The registry holds a single FullApkVerifier; adding more verifiers means chaining more add
    // calls before build().
    return new VerifierRegistry.Builder()
        .add(new FullApkVerifier())
        .build();
  }

  /* package */ static ZipVerifier createVerifier(ZipCompatVerifierConfig config) {
    // Builds a new ZipVerifier on each call, so two calls with the same config give two separate
    // verifier objects.
    return new ZipVerifier(config);
  }

  /* package */ static ApkLiteParser createApkLiteInfo(PackageManager packageManager) {
    // Builds a new ApkLiteParser on each call around whatever PackageManager it is given.
    return new ApkLiteParser(packageManager);
  }

  /** Binding ids of this module. */
  public static final class ResourceIds {
    /**
     * Each resourceIdNN copies one BindingIds key so the provide methods below can name bindings
     * by local constant; most follow the UPDATE_BINDING_NN_ID pattern with the same number, but 58
     * and 59 do not.
     */
    public static final int resourceId01 = BindingIds.BindingKeys.UPDATE_BINDING_01_ID;
    public static final int resourceId02 = BindingIds.BindingKeys.UPDATE_BINDING_02_ID;
    public static final int resourceId03 = BindingIds.BindingKeys.UPDATE_BINDING_03_ID;
    public static final int resourceId04 = BindingIds.BindingKeys.UPDATE_BINDING_04_ID;
    public static final int resourceId05 = BindingIds.BindingKeys.UPDATE_BINDING_05_ID;
    public static final int resourceId06 = BindingIds.BindingKeys.UPDATE_BINDING_06_ID;
    public static final int resourceId07 = BindingIds.BindingKeys.UPDATE_BINDING_07_ID;
    public static final int resourceId08 = BindingIds.BindingKeys.UPDATE_BINDING_08_ID;
    public static final int resourceId09 = BindingIds.BindingKeys.UPDATE_BINDING_09_ID;
    public static final int resourceId10 = BindingIds.BindingKeys.UPDATE_BINDING_10_ID;
    public static final int resourceId11 = BindingIds.BindingKeys.UPDATE_BINDING_11_ID;
    public static final int resourceId12 = BindingIds.BindingKeys.UPDATE_BINDING_12_ID;
    public static final int resourceId13 = BindingIds.BindingKeys.UPDATE_BINDING_13_ID;
    public static final int resourceId14 = BindingIds.BindingKeys.UPDATE_BINDING_14_ID;
    public static final int resourceId15 = BindingIds.BindingKeys.UPDATE_BINDING_15_ID;
    public static final int resourceId16 = BindingIds.BindingKeys.UPDATE_BINDING_16_ID;
    public static final int resourceId17 = BindingIds.BindingKeys.UPDATE_BINDING_17_ID;
    public static final int resourceId18 = BindingIds.BindingKeys.UPDATE_BINDING_18_ID;
    public static final int resourceId19 = BindingIds.BindingKeys.UPDATE_BINDING_19_ID;
    public static final int resourceId20 = BindingIds.BindingKeys.UPDATE_BINDING_20_ID;
    public static final int resourceId21 = BindingIds.BindingKeys.UPDATE_BINDING_21_ID;
    public static final int resourceId22 = BindingIds.BindingKeys.UPDATE_BINDING_22_ID;
    public static final int resourceId23 = BindingIds.BindingKeys.UPDATE_BINDING_23_ID;
    public static final int resourceId24 = BindingIds.BindingKeys.UPDATE_BINDING_24_ID;
    public static final int resourceId25 = BindingIds.BindingKeys.UPDATE_BINDING_25_ID;
    public static final int resourceId26 = BindingIds.BindingKeys.UPDATE_BINDING_26_ID;
    public static final int resourceId27 = BindingIds.BindingKeys.UPDATE_BINDING_27_ID;
    public static final int resourceId28 = BindingIds.BindingKeys.UPDATE_BINDING_28_ID;
    public static final int resourceId29 = BindingIds.BindingKeys.UPDATE_BINDING_29_ID;
    public static final int resourceId30 = BindingIds.BindingKeys.UPDATE_BINDING_30_ID;
    public static final int resourceId31 = BindingIds.BindingKeys.UPDATE_BINDING_31_ID;
    public static final int resourceId32 = BindingIds.BindingKeys.UPDATE_BINDING_32_ID;
    public static final int resourceId33 = BindingIds.BindingKeys.UPDATE_BINDING_33_ID;
    public static final int resourceId34 = BindingIds.BindingKeys.UPDATE_BINDING_34_ID;
    public static final int resourceId35 = BindingIds.BindingKeys.UPDATE_BINDING_35_ID;
    public static final int resourceId36 = BindingIds.BindingKeys.UPDATE_BINDING_36_ID;
    public static final int resourceId37 = BindingIds.BindingKeys.UPDATE_BINDING_37_ID;
    public static final int resourceId38 = BindingIds.BindingKeys.UPDATE_BINDING_38_ID;
    public static final int resourceId39 = BindingIds.BindingKeys.UPDATE_BINDING_39_ID;
    public static final int resourceId40 = BindingIds.BindingKeys.UPDATE_BINDING_40_ID;
    public static final int resourceId41 = BindingIds.BindingKeys.UPDATE_BINDING_41_ID;
    public static final int resourceId42 = BindingIds.BindingKeys.UPDATE_BINDING_42_ID;
    public static final int resourceId43 = BindingIds.BindingKeys.UPDATE_BINDING_43_ID;
    public static final int resourceId44 = BindingIds.BindingKeys.UPDATE_BINDING_44_ID;
    public static final int resourceId45 = BindingIds.BindingKeys.UPDATE_BINDING_45_ID;
    public static final int resourceId46 = BindingIds.BindingKeys.UPDATE_BINDING_46_ID;
    public static final int resourceId47 = BindingIds.BindingKeys.UPDATE_BINDING_47_ID;
    public static final int resourceId48 = BindingIds.BindingKeys.UPDATE_BINDING_48_ID;
    public static final int resourceId49 = BindingIds.BindingKeys.UPDATE_BINDING_49_ID;
    public static final int resourceId50 = BindingIds.BindingKeys.UPDATE_BINDING_50_ID;
    public static final int resourceId51 = BindingIds.BindingKeys.UPDATE_BINDING_51_ID;
    public static final int resourceId52 = BindingIds.BindingKeys.UPDATE_BINDING_52_ID;
    public static final int resourceId53 = BindingIds.BindingKeys.UPDATE_BINDING_53_ID;
    public static final int resourceId54 = BindingIds.BindingKeys.UPDATE_BINDING_54_ID;
    public static final int resourceId55 = BindingIds.BindingKeys.UPDATE_BINDING_55_ID;
    public static final int resourceId56 = BindingIds.BindingKeys.UPDATE_BINDING_56_ID;
    public static final int resourceId57 = BindingIds.BindingKeys.UPDATE_BINDING_57_ID;
    /**
     * Off the numbered pattern: this holds the experiment-gate key, the same key
     * SandboxedFilesCleaner passes directly when it sets up its settings provider.
     */
    public static final int resourceId58 = BindingIds.BindingKeys.UPDATE_EXPERIMENT_GATE_ID;
    /**
     * Also off the pattern: this holds UPDATE_INFO_STORE, the key SandboxedFilesCleaner and
     * UpdateDownloadFilter use to reach the update repository.
     */
    public static final int resourceId59 = BindingIds.BindingKeys.UPDATE_INFO_STORE;
    public static final int resourceId60 = BindingIds.BindingKeys.UPDATE_BINDING_60_ID;
    public static final int resourceId61 = BindingIds.BindingKeys.UPDATE_BINDING_61_ID;
    public static final int resourceId62 = BindingIds.BindingKeys.UPDATE_BINDING_62_ID;
    public static final int resourceId63 = BindingIds.BindingKeys.UPDATE_BINDING_63_ID;
    public static final int resourceId64 = BindingIds.BindingKeys.UPDATE_BINDING_64_ID;
    public static final int resourceId65 = BindingIds.BindingKeys.UPDATE_BINDING_65_ID;
    public static final int resourceId66 = BindingIds.BindingKeys.UPDATE_BINDING_66_ID;
    public static final int resourceId67 = BindingIds.BindingKeys.UPDATE_BINDING_67_ID;
    public static final int resourceId68 = BindingIds.BindingKeys.UPDATE_BINDING_68_ID;
  }

  /**
   * Uses the three-argument getProvider with null as the last argument and returns the Provider
   * itself rather than an instance; the binding looked up is the one under resourceId01.
   */
  public static final Provider provideBindingC(InjectionContext injector) {
    return InjectorRegistry.getProvider(ResourceIds.resourceId01, injector, null);
  }

  /**
   * Same lookup form as provideBindingC, but for the binding under resourceId02.
   */
  public static final Provider provideBindingB(InjectionContext injector) {
    return InjectorRegistry.getProvider(ResourceIds.resourceId02, injector, null);
  }

  /**
   * Unlike the lettered methods, this passes the BindingIds key directly to the two-argument
   * getProvider, with no ResourceIds constant in between.
   */
  public static final Provider provideUpdateInfoListeners(InjectionContext injector) {
    return InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_LISTENERS, injector);
  }

  /**
   * Same two-argument form as provideUpdateInfoListeners, looking up the approval-listeners key.
   */
  public static final Provider provideApprovalListeners(InjectionContext injector) {
    return InjectorRegistry.getProvider(BindingIds.BindingKeys.APPROVAL_LISTENERS, injector);
  }

  /**
   * Looks up resourceId05; the letters A to C in these method names do not follow the order of the
   * ids they use (A uses 05, B uses 02, C uses 01).
   */
  public static final Provider provideBindingA(InjectionContext injector) {
    return InjectorRegistry.getProvider(ResourceIds.resourceId05, injector, null);
  }
}
