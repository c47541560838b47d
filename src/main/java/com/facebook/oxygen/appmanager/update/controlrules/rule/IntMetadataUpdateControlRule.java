package com.facebook.oxygen.appmanager.update.controlrules.rule;

import android.os.Bundle;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import javax.annotation.Nullable;

/**
 * A rule implementation that can be used for comparing between integers in new update package and
 * installed package metadata.
 */
public class IntMetadataUpdateControlRule extends AbstractBinaryUpdateControlRule<Integer> {
  private static final String TAG = "IntMetadataUpdateControlRule";

  /**
   * Creates a rule with property name and check.
   *
   * @param propertyName Property to compare.
   * @param propertyCheck To type of check to perform against the property.
   * @param errorReporter Optionally class to report errors to.
   */
  public IntMetadataUpdateControlRule(
      final String propertyName,
      final UpdateRulePropertyCheck propertyCheck,
      final @Nullable ErrorLogger errorReporter) {
    super(UpdateRuleType.INT_METADATA, propertyName, propertyCheck, errorReporter);
  }

  /**
   * Compares between two integers. Checks if the New integer is lower, newer or equals Installed
   * integer.
   *
   * @param newValue The value from the new package to update.
   * @param installedValue The value from the installed package.
   * @return True if the rule passes, false otherwise.
   */
  @Override
  protected boolean compareValues(final Integer newValue, final Integer installedValue) {
    switch (mPropertyCheck) {
      case LESS_THAN:
        return newValue < installedValue;

      case LESS_OR_EQUAL:
        return newValue <= installedValue;

      case GREATER_THAN:
        return newValue > installedValue;

      case GREATER_OR_EQUAL:
        return newValue >= installedValue;

      case EQUALS:
        // equals compares the values. == on two Integer objects would compare references outside
        // the small boxed cache.
        return newValue.equals(installedValue);

      case NOT_EQUALS:
        return !newValue.equals(installedValue);

      // Not reached for checks accepted by the constructor, since SUPPORTED_CHECKS matches the
      // cases above.
      default:
        if (mErrorReporter != null) {
          String message =
              StringUtils.format(
                  "Got unsupported property check '%s', skipping rule %s", mPropertyCheck, this);
          mErrorReporter.logWarning(TAG, message);
        }
        break;
    }
    // Unsupported check: allow the update.
    return true;
  }

  @Override
  protected @Nullable Integer readValueFromBundle(final Bundle bundle) {
    // Sentinel value: an installed value that really equals Integer.MIN_VALUE is also treated as
    // missing.
    final int minint = Integer.MIN_VALUE;
    final int propVal = bundle.getInt(mPropertyName, minint);
    if (propVal == minint) {
      DebugLogger.debug(TAG, "'%s' is missing or not an integer, for rule %s",
              mPropertyName, this);
      return null;
    }

    return propVal;
  }

  @Override
  protected @Nullable Integer parseValue(String valueString) {
    try {
      return Integer.parseInt(valueString);
    } catch (NumberFormatException e) {
      DebugLogger.warn(TAG, e,
              "Failed to parse '%s' to an integer, for rule %s", mPropertyName, this);
      return null;
    }
  }
}
