package com.facebook.oxygen.appmanager.update.controlrules.rule;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import javax.annotation.Nullable;

/**
 * A rule implementation that can be used for comparing between strings in new update package and
 * installed package metadata.
 */
public class StringMetadataUpdateControlRule extends AbstractBinaryUpdateControlRule<String> {
  /**
   * Tag for the warnings this rule reports.
   */
  private static final String TAG = "StringMetadataUpdateControlRule";

  /**
   * Creates a rule with property name and check.
   *
   * @param propertyName Property to compare.
   * @param propertyCheck To type of check to perform against the property.
   * @param errorReporter Optionally class to report errors to.
   */
  public StringMetadataUpdateControlRule(
      final String propertyName,
      final UpdateRulePropertyCheck propertyCheck,
      final @Nullable ErrorLogger errorReporter) {
    super(UpdateRuleType.STR_METADATA, propertyName, propertyCheck, errorReporter);
  }

  /**
   * Compares between two strings. Checks if the New string is lower, newer or equals Installed
   * string.
   *
   * @param newValue The value from the new package to update.
   * @param installedValue The value from the installed package.
   * @return True if the rule passes, false otherwise.
   */
  @Override
  protected boolean compareValues(final String newValue, final String installedValue) {
    // Compares UTF-16 code units, not numbers. For example, "10" vs "9" gives res < 0 because '1'
    // sorts before '9'.
    final int res = newValue.compareTo(installedValue);
    switch (mPropertyCheck) {
      case LESS_THAN:
        return res < 0;

      case LESS_OR_EQUAL:
        return res <= 0;

      case GREATER_THAN:
        return res > 0;

      case GREATER_OR_EQUAL:
        return res >= 0;

      case EQUALS:
        return res == 0;

      case NOT_EQUALS:
        return res != 0;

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
  protected @Nullable String parseValue(String valueString) {
    return valueString;
  }
}
