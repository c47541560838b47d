package com.facebook.oxygen.appmanager.update.controlrules;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.appmanager.update.controlrules.rule.AbstractUpdateControlRule;
import com.facebook.oxygen.appmanager.update.controlrules.rule.RuleFactory;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Manages parsing AppManager update rules from packages, and applies them to during update flows.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdateControlRulesManager {

  /**
   * Tag for the DebugLogger messages written by this manager.
   */
  private static final String TAG = "UpdateControlRulesManager";
  /**
   * Must match the flag name that KillSwitchDefaults supplies. While this flag is enabled, every
   * update is allowed and no rule is read.
   */
  private static final String UPDATE_FLOW_KILLSWITCH = "appmanager_update_control_rules_killswitch";
  /**
   * Only new-package metadata keys with this prefix reach the rules. A rule whose property lacks
   * it never finds a new value there, so that rule is skipped.
   */
  private static final String METADATA_PREFIX_TAG = "oxygen__";
  /**
   * Marks installed-package metadata entries that hold a rule. It does not start with
   * METADATA_PREFIX_TAG, so rule entries are never copied into new-package metadata.
   */
  private static final String METADATA_RULE_PREFIX_TAG = "oxygenUpdateRule__";
  /**
   * Separates the three fields of a rule entry, so a property name cannot contain a comma.
   */
  private static final String PROPERTY_SPLITTER_TOKEN = ",";

  /**
   * Volatile so that a thread reading INSTANCE outside the lock sees a fully built object.
   */
  private static volatile UpdateControlRulesManager INSTANCE;

  private final Provider<FeatureFlags> flagsProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private final Provider<PackageManager> packageManagerProvider;

  /**
   * Lazily creates the shared instance under the class lock. The scoped injector is popped and the
   * pooled context released in finally blocks, even if construction throws. When obtain returns
   * null nothing is built here, and INSTANCE is returned as it stands, which may be null.
   */
  public static final UpdateControlRulesManager getInstance(
      InjectionContext injectionContext, Object nullAutoBoxingToken) {
    if (INSTANCE == null) {
      synchronized (UpdateControlRulesManager.class) {
        PooledInjectionContext injectionContextScope =
            PooledInjectionContext.obtain(INSTANCE, injectionContext);
        if (injectionContextScope != null) {
          try {
            InjectionContext scopedInjector = injectionContext.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedInjector);
              INSTANCE = new UpdateControlRulesManager(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            injectionContextScope.release();
          }
        }
      }
    }
    return INSTANCE;
  }

  private InjectionContext injectionScope;

  public UpdateControlRulesManager(InjectionContext injectionContext) {
    this.packageManagerProvider = InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, injectionScope);
    this.flagsProvider = InjectorRegistry.getProvider(BindingKeys.FEATURE_FLAGS, injectionScope);
    this.errorReporterProvider = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, injectionScope);
    injectionScope = new InjectionContext(0, injectionContext);
  }

  /**
   * Checks if an update of a {@link ReleaseInfo} is allowed. Checks against locally installed
   * package version.
   *
   * @return true if update is allowed, false if not.
   */
  public boolean checkUpdateRules(final ReleaseInfo newPackage) {
    // A ReleaseInfo already carries its manifest metadata, so no PackageInfo is resolved. Its
    // rules override is passed through unchanged.
    return checkUpdateRules(
        newPackage.packageName, newPackage.oxygenManifestMetadata, newPackage.updateControlRulesOverride);
  }

  /**
   * Checks if an update from a new package's PackageInfo is allowed. Checks against locally
   * installed package version.
   *
   * @param packageName Package name of the package to be updated
   * @param newUpdatePackageInfo PackageInfo class of an update package
   * @param defaultMetadata Metadata to use when the update package has no metadata
   * @return true if update is allowed, false if not.
   */
  public boolean checkUpdateRules(
      final String packageName,
      @Nullable final PackageInfo newUpdatePackageInfo,
      final ImmutableMap<String, String> defaultMetadata,
      @Nullable final ImmutableList<AbstractUpdateControlRule> updateControlRulesOverride) {

    // The package's own metadata bundle wins over defaultMetadata whenever the bundle exists. This
    // holds even if the bundle has no oxygen__ keys, which gives an empty map.
    final ImmutableMap<String, String> newPackageMetadata =
        resolveMetadata(newUpdatePackageInfo, defaultMetadata);

    return checkUpdateRules(packageName, newPackageMetadata, updateControlRulesOverride);
  }

  /**
   * Checks run in a fixed order: the killswitch, then whether the package is installed, then the
   * rules. The installed PackageInfo is only looked up once the killswitch is off.
   */
  private boolean checkUpdateRules(
      final String packageName,
      final ImmutableMap<String, String> newPackageMetadata,
      @Nullable final ImmutableList<AbstractUpdateControlRule> updateControlRulesOverride) {
    // If the update flow killswitch is engaged, always allow update regardless of any other checks
    if (flagsProvider.get().isEnabled(UPDATE_FLOW_KILLSWITCH)) {
      return true;
    }
    // If package is not installed, always allow
    final PackageInfo installedPackageInfo = getInstalledPackageInfo(packageName);
    if (installedPackageInfo == null) {
      return true;
    }
    // A non-null override fully replaces the installed package's own rules. An empty override list
    // therefore allows the update.
    final List<AbstractUpdateControlRule> updateControlRules =
        updateControlRulesOverride != null ? updateControlRulesOverride : parseRules(installedPackageInfo);
    // Apply rules
    return applyRules(newPackageMetadata, installedPackageInfo, updateControlRules);
  }

  /**
   * Returns defaultValue when packageInfo, its applicationInfo or its metaData is null.
   */
  private static ImmutableMap<String, String> resolveMetadata(
          final @Nullable PackageInfo packageInfo,
          final ImmutableMap<String, String> defaultValue) {

    if (packageInfo != null
            && packageInfo.applicationInfo != null
            && packageInfo.applicationInfo.metaData != null) {
      return extractOxygenMetadata(packageInfo.applicationInfo.metaData);
    } else {
      return defaultValue;
    }
  }

  /**
   * Every rule must pass, and the first failure stops the loop. An empty rule list allows the
   * update.
   */
  private boolean applyRules(
      final ImmutableMap<String, String> newPackageMetadata,
      final PackageInfo installedPackageInfo,
      final List<AbstractUpdateControlRule> updateControlRules) {
    // Apply rules. If a rule fails, skip update straight away
    for (final AbstractUpdateControlRule updateControlRule : updateControlRules) {
      if (!updateControlRule.checkRule(installedPackageInfo, newPackageMetadata)) {
        DebugLogger.info(
            TAG,
            "Rule %s didn't pass for current update",
            updateControlRule);
        return false;
      }
    }

    return true;
  }

  /**
   * Bundle.getString returns null for values that are not Strings. Integer or boolean manifest
   * entries are therefore dropped, and rules on them see no new value.
   */
  private static ImmutableMap<String, String> extractOxygenMetadata(Bundle bundle) {
    ImmutableMap.Builder<String, String> metadataBuilder = ImmutableMap.builder();

    for (String key : bundle.keySet()) {
      if (key.startsWith(METADATA_PREFIX_TAG)) {
        final String value = bundle.getString(key);
        if (value != null) {
          metadataBuilder.put(key, value);
        }
      }
    }

    return metadataBuilder.build();
  }

  /**
   * Returns null when the package is not installed, and the caller treats that as permission to
   * update. Only GET_META_DATA is requested.
   */
  private @Nullable PackageInfo getInstalledPackageInfo(final String packageName) {
    try {
      return packageManagerProvider.get().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Parses local metadata properties, using the tag {@value METADATA_RULE_PREFIX_TAG} to indicate
   * that a property is an update rule.
   *
   * @param packageInfo PackageInfo which contains the metadata properties to parse.
   * @return List of UpdateRules objects from properties, or empty list if there are no rules.
   */
  protected List<AbstractUpdateControlRule> parseRules(PackageInfo packageInfo) {
    // Entries that are not Strings, fail to parse, or yield no rule are skipped. The rest keep the
    // bundle's key iteration order.
    final List<AbstractUpdateControlRule> updateRules = new LinkedList<>();

    if (packageInfo.applicationInfo == null || packageInfo.applicationInfo.metaData == null) {
      DebugLogger.debug(TAG, "PackageInfo applicationInfo or metadata is null");
      return updateRules;
    }

    final Bundle metadata = packageInfo.applicationInfo.metaData;
    for (String key : metadata.keySet()) {
      if (!key.startsWith(METADATA_RULE_PREFIX_TAG)) {
        continue;
      }
      final @Nullable String item = metadata.getString(key);
      if (item == null) {
        continue;
      }
      final @Nullable AbstractUpdateControlRule updateRule = parseRule(item);
      if (updateRule == null) {
        continue;
      }
      updateRules.add(updateRule);
    }

    return updateRules;
  }

  /**
   * Tries to parse a local metadata property(,string), to update rule object.
   *
   * @param item String item in the format of type,key,check to parse
   * @return UpdateRule instance, or null if requested type isn't supported.
   */
  protected @Nullable AbstractUpdateControlRule parseRule(String item) {
    // Example: "a,b,c" splits into type "a", property "b" and check "c". "a,b" and "a,b,c,d" are
    // rejected. String.split drops trailing empty parts, so "a,b," gives only two parts.
    @Nullable AbstractUpdateControlRule updateRule;
    try {
      final String[] itemParts = item.split(PROPERTY_SPLITTER_TOKEN);
      if (itemParts.length != 3) {
        throw new IllegalArgumentException(
            "Metadata rule syntax isn't splittable to 3 parts by: " + PROPERTY_SPLITTER_TOKEN);
      }

      updateRule = RuleFactory.createRule(
          UpdateRuleType.fromString(itemParts[0]), itemParts[1],
          UpdateRulePropertyCheck.fromString(itemParts[2]), errorReporterProvider.get());
    } catch (IllegalArgumentException e) {
      updateRule = null;
      errorReporterProvider.get().logError(TAG, "Failed to parse update rule: " + item, e);
    }

    return updateRule;
  }
}
