package com.facebook.oxygen.appmanager.update.controlrules.rule;

import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

/**
 * A rule implementation that can be used for checking the enabled state of a Provider.
 */
public class ProviderUpdateControlRule extends AbstractUpdateControlRule {
  private static final String TAG = "ProviderUpdateControlRule";

  /**
   * State checks only. Ordering checks make the base constructor throw IllegalArgumentException.
   */
  private static final ImmutableSet<UpdateRulePropertyCheck> SUPPORTED_CHECKS =
      ImmutableSet.of(
          UpdateRulePropertyCheck.TRUE,
          UpdateRulePropertyCheck.FALSE);

  /**
   * Creates a rule with provider name and exists check.
   *
   * @param propertyName Fully qualified class name of the provider to search when querying the
   *     installed package.
   * @param propertyCheck To type of check to perform against the provider.
   * @param errorReporter Optionally class to report errors to.
   */
  public ProviderUpdateControlRule(
      final String propertyName,
      final UpdateRulePropertyCheck propertyCheck,
      final @Nullable ErrorLogger errorReporter) {
    super(
        UpdateRuleType.PROVIDER, propertyName, propertyCheck, SUPPORTED_CHECKS, errorReporter);
  }

  /**
   * Checks the enabled state of a provider in the installed package. The rule is skipped if the
   * provider doesn't exist.
   *
   * @param existingPackageInfo PackageInfo of the installed package, as retrieved from
   *     PackageManager, with its providers populated.
   * @param newPackageMetadata Metadata of a package to compare.
   * @return true if the rule passes, false otherwise.
   */
  @Override
  public boolean checkRule(
      final PackageInfo existingPackageInfo,
      final ImmutableMap<String, String> newPackageMetadata) {
    if (existingPackageInfo.providers == null) {
      DebugLogger.debug(TAG,
              "Installed package doesn't have any providers, skipping rule %s",
              this);
      return true;
    }

    @Nullable ProviderInfo providerInfo = null;
    for (ProviderInfo provider : existingPackageInfo.providers) {
      // Exact match on the fully qualified class name.
      if (provider.name.equals(mPropertyName)) {
        providerInfo = provider;
        break;
      }
    }

    if (providerInfo == null) {
      DebugLogger.debug(TAG,
              "Provider '%s' doesn't exist in installed package, skipping rule %s",
              mPropertyName, this);
      return true;
    }

    return checkProvider(providerInfo);
  }

  /**
   * TRUE passes only while the provider is enabled, and FALSE passes only while it is disabled.
   */
  protected boolean checkProvider(ProviderInfo providerInfo) {
    switch (mPropertyCheck) {
      case TRUE:
        return providerInfo.enabled;

      case FALSE:
        return !providerInfo.enabled;

      default:
        String message = StringUtils.format("Got unsupported property check '%s', skipping rule %s",
                    mPropertyCheck, this);
        mErrorReporter.logWarning(TAG, message);

        // Unsupported check: allow the update.
        return true;
    }
  }
}
