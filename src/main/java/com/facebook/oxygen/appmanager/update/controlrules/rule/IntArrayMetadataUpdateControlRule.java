package com.facebook.oxygen.appmanager.update.controlrules.rule;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.primitives.Ints;

import javax.annotation.Nullable;

/**
 * A rule implementation that can be used for comparing between integer array expressed as string in
 * new update package and installed package metadata.
 */
public class IntArrayMetadataUpdateControlRule extends AbstractBinaryUpdateControlRule<int[]> {
  private static final String TAG = "IntArrayMetadataUpdateControlRule";

  /**
   * Creates a rule with property name and check.
   *
   * @param propertyName Property to compare.
   * @param propertyCheck To type of check to perform against the property.
   * @param errorReporter Optionally class to report errors to.
   */
  public IntArrayMetadataUpdateControlRule(
      final String propertyName,
      final UpdateRulePropertyCheck propertyCheck,
      final @Nullable ErrorLogger errorReporter) {
    super(UpdateRuleType.INT_ARRAY_METADATA, propertyName, propertyCheck, errorReporter);
  }

  /**
   * Compares between two integer arrays. Checks if the new version array is lower, newer or equals
   * to the installed version array.
   *
   * @param newVerArray The value from the new package to update.
   * @param installedVerArray The value from the installed package.
   * @return True if the rule passes, false otherwise.
   */
  @Override
  protected boolean compareValues(final int[] newVerArray, final int[] installedVerArray) {
    // Element by element, with a proper prefix ordering first. For example, [1,10] vs [1,9] gives
    // res > 0, and [1,2] vs [1,2,0] gives res < 0.
    final int res = Ints.lexicographicalComparator().compare(newVerArray, installedVerArray);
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
  protected @Nullable int[] parseValue(String valueString) {
    // Example: "4,12,0" gives [4,12,0]. Integer.parseInt does not trim, so "4, 12" fails. An empty
    // string splits to [""], which also fails. Any failure returns null, which skips the rule.
    final String[] itemParts = valueString.split(",");
    final int[] intArray = new int[itemParts.length];
    try {
      for (int i = 0; i < itemParts.length; ++i) {
        intArray[i] = Integer.parseInt(itemParts[i]);
      }
    } catch (NumberFormatException e) {
      if (mErrorReporter != null) {
        mErrorReporter.logError(TAG, "Failed to Parse String property to integer array: " + valueString, e);
      }
      return null;
    }

    return intArray;
  }
}
