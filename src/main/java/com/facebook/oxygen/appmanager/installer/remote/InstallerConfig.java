/*
 * Immutable set of ten installer switches that only ConfigBuilder can create, since the
 * constructor is private. newBuilder returns the first of a chain of step interfaces, each with
 * one with* method returning the next step, so a caller going through the steps sets every switch
 * in a fixed order before reaching build. The set* methods return ConfigBuilder directly and skip
 * that order, and switches left unset stay false. InstallerClient.setInstallerConfig sends each
 * switch as 1 or 0.
 */
package com.facebook.oxygen.appmanager.installer.remote;

public class InstallerConfig {
  public final boolean oculusKillSwitch;
  public final boolean crashReportSwitch;
  public final boolean appDetailsSwitch;
  public final boolean apiKillSwitch;
  public final boolean enforceMinTargetSdk;
  public final boolean allowManifestLite;
  public final boolean oculusEnforceGearVr;
  public final boolean oculusVrSigVerifier;
  public final boolean zipCompatKillSwitch;
  public final boolean oculusStoreEsigCheck;

  /**
   * Copies every builder field, so later changes to the builder don't affect a config that was
   * already built.
   */
  private InstallerConfig(ConfigBuilder configBuilder) {
    oculusKillSwitch = configBuilder.oculusKillSwitch;
    crashReportSwitch = configBuilder.crashReportSwitch;
    appDetailsSwitch = configBuilder.appDetailsSwitch;
    apiKillSwitch = configBuilder.apiKillSwitch;
    enforceMinTargetSdk = configBuilder.enforceMinTargetSdk;
    allowManifestLite = configBuilder.allowManifestLite;
    oculusEnforceGearVr = configBuilder.oculusEnforceGearVr;
    oculusVrSigVerifier = configBuilder.oculusVrSigVerifier;
    zipCompatKillSwitch = configBuilder.zipCompatKillSwitch;
    oculusStoreEsigCheck = configBuilder.oculusStoreEsigCheck;
  }

  /**
   * Step order: withOculusKillSwitch, withCrashReportSwitch, withAppDetailsSwitch,
   * withApiKillSwitch, withEnforceMinTargetSdk, withAllowManifestLite, withOculusEnforceGearVr,
   * withOculusVrSigVerifier, withZipCompat, withOculusStoreEsig, then build.
   */
  public interface OculusKillSwitchStep {
    CrashReportSwitchStep withOculusKillSwitch(
        boolean oculusKillSwitch);
  }

  public interface CrashReportSwitchStep {
    AppDetailsSwitchStep withCrashReportSwitch(
        boolean crashReportSwitch);
  }

  public interface AppDetailsSwitchStep {
    ApiKillSwitchStep withAppDetailsSwitch(
        boolean appDetailsSwitch);
  }

  public interface ApiKillSwitchStep {
    EnforceMinTargetSdkStep withApiKillSwitch(
        boolean apiKillSwitch);
  }

  public interface EnforceMinTargetSdkStep {
    AllowManifestLiteStep withEnforceMinTargetSdk(
        boolean enforceMinTargetSdk);
  }

  public interface AllowManifestLiteStep {
    OculusEnforceGearVrStep withAllowManifestLite(
        boolean allowManifestLite);
  }

  public interface OculusEnforceGearVrStep {
    OculusVrSigVerifierStep withOculusEnforceGearVr(
        boolean oculusEnforceGearVr);
  }

  public interface OculusVrSigVerifierStep {
    ZipCompatStep withOculusVrSigVerifier(
        boolean oculusVrSigVerifier);
  }

  public interface ZipCompatStep {
    OculusStoreEsigStep withZipCompat(boolean zipCompatKillSwitch);
  }

  /**
   * The last step returns the builder itself, the only type here that has build.
   */
  public interface OculusStoreEsigStep {
    ConfigBuilder withOculusStoreEsig(boolean oculusStoreEsigCheck);
  }

  /**
   * One class implements every step, so each with* call returns this under a narrower interface
   * type. The steps restrict calls only at compile time; the value underneath is always this same
   * builder.
   */
  public static class ConfigBuilder
      implements OculusKillSwitchStep,
          CrashReportSwitchStep,
          AppDetailsSwitchStep,
          AllowManifestLiteStep,
          OculusEnforceGearVrStep,
          ApiKillSwitchStep,
          EnforceMinTargetSdkStep,
          OculusVrSigVerifierStep,
          ZipCompatStep,
          OculusStoreEsigStep {
    private boolean oculusKillSwitch;
    private boolean crashReportSwitch;
    private boolean appDetailsSwitch;
    private boolean apiKillSwitch;
    private boolean enforceMinTargetSdk;
    private boolean allowManifestLite;
    private boolean oculusEnforceGearVr;
    private boolean oculusVrSigVerifier;
    private boolean zipCompatKillSwitch;
    private boolean oculusStoreEsigCheck;

    /**
     * Each with* override delegates to the matching set* method, which stores the value and
     * returns this.
     */
    @Override
    public OculusEnforceGearVrStep withAllowManifestLite(boolean allowManifestLite) {
      return setAllowManifestLite(allowManifestLite);
    }

    @Override
    public EnforceMinTargetSdkStep withApiKillSwitch(boolean apiKillSwitch) {
      return setApiKillSwitch(apiKillSwitch);
    }

    @Override
    public ApiKillSwitchStep withAppDetailsSwitch(boolean appDetailsSwitch) {
      return setAppDetailsSwitch(appDetailsSwitch);
    }

    @Override
    public AppDetailsSwitchStep withCrashReportSwitch(boolean crashReportSwitch) {
      return setCrashReportSwitch(crashReportSwitch);
    }

    @Override
    public AllowManifestLiteStep withEnforceMinTargetSdk(
        boolean enforceMinTargetSdk) {
      return setEnforceMinTargetSdk(enforceMinTargetSdk);
    }

    @Override
    public CrashReportSwitchStep withOculusKillSwitch(boolean oculusKillSwitch) {
      return setOculusKillSwitch(oculusKillSwitch);
    }

    @Override
    public OculusVrSigVerifierStep withOculusEnforceGearVr(
        boolean oculusEnforceGearVr) {
      return setOculusEnforceGearVr(oculusEnforceGearVr);
    }

    @Override
    public ZipCompatStep withOculusVrSigVerifier(
        boolean oculusVrSigVerifier) {
      return setOculusVrSigVerifier(oculusVrSigVerifier);
    }

    @Override
    public OculusStoreEsigStep withZipCompat(boolean zipCompatKillSwitch) {
      return setZipCompat(zipCompatKillSwitch);
    }

    /**
     * Private, so every builder comes from newBuilder, which hands out the first step.
     */
    private ConfigBuilder() {}

    /**
     * Example: newBuilder().withOculusKillSwitch(true).withCrashReportSwitch(false) and so on
     * through withOculusStoreEsig(true).build() gives a config holding those ten values.
     */
    public static OculusKillSwitchStep newBuilder() {
      return new InstallerConfig.ConfigBuilder();
    }

    /**
     * The set* methods can be called in any order and repeated, with the last value winning. There
     * is no set* method for oculusStoreEsigCheck, so it can be set only through
     * withOculusStoreEsig.
     */
    public ConfigBuilder setOculusKillSwitch(boolean oculusKillSwitch) {
      this.oculusKillSwitch = oculusKillSwitch;
      return this;
    }

    public ConfigBuilder setCrashReportSwitch(boolean crashReportSwitch) {
      this.crashReportSwitch = crashReportSwitch;
      return this;
    }

    public ConfigBuilder setAppDetailsSwitch(boolean appDetailsSwitch) {
      this.appDetailsSwitch = appDetailsSwitch;
      return this;
    }

    public ConfigBuilder setApiKillSwitch(boolean apiKillSwitch) {
      this.apiKillSwitch = apiKillSwitch;
      return this;
    }

    public ConfigBuilder setEnforceMinTargetSdk(
        boolean enforceMinTargetSdk) {
      this.enforceMinTargetSdk = enforceMinTargetSdk;
      return this;
    }

    public ConfigBuilder setAllowManifestLite(boolean allowManifestLite) {
      this.allowManifestLite = allowManifestLite;
      return this;
    }

    public ConfigBuilder setOculusEnforceGearVr(
        boolean oculusEnforceGearVr) {
      this.oculusEnforceGearVr = oculusEnforceGearVr;
      return this;
    }

    public ConfigBuilder setOculusVrSigVerifier(
        boolean oculusVrSigVerifier) {
      this.oculusVrSigVerifier = oculusVrSigVerifier;
      return this;
    }

    public ConfigBuilder setZipCompat(boolean zipCompatKillSwitch) {
      this.zipCompatKillSwitch = zipCompatKillSwitch;
      return this;
    }

    @Override
    public ConfigBuilder withOculusStoreEsig(boolean oculusStoreEsigCheck) {
      this.oculusStoreEsigCheck = oculusStoreEsigCheck;
      return this;
    }

    /**
     * Can be called more than once; each call snapshots the builder's current values into a new
     * config.
     */
    public InstallerConfig build() {
      return new InstallerConfig(this);
    }
  }
}
