package com.facebook.oxygen.appmanager.update.controlrules.rule;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

/**
 * An abstract update rule to be used by rules which compare values in new update package
 * metadata, with installed package metadata
 */
public abstract class AbstractBinaryUpdateControlRule<T> extends AbstractUpdateControlRule {
  /**
   * Tag for the DebugLogger messages written by this class.
   */
  private static final String TAG = "AbstractBinaryUpdateControlRule";

  /**
   * Ordering and equality checks only. TRUE and FALSE make the base constructor throw
   * IllegalArgumentException.
   */
  private static final ImmutableSet<UpdateRulePropertyCheck> SUPPORTED_CHECKS =
      ImmutableSet.of(
          UpdateRulePropertyCheck.GREATER_THAN,
          UpdateRulePropertyCheck.GREATER_OR_EQUAL,
          UpdateRulePropertyCheck.EQUALS,
          UpdateRulePropertyCheck.NOT_EQUALS,
          UpdateRulePropertyCheck.LESS_THAN,
          UpdateRulePropertyCheck.LESS_OR_EQUAL);

  /**
   * Creates a rule of type {@link UpdateRuleType} with property name and check.
   *
   * @param ruleType Type of the rule
   * @param propertyName Property to check
   * @param propertyCheck Type of check to perform
   * @param errorReporter Optional class to report errors to
   */
  protected AbstractBinaryUpdateControlRule(
          final UpdateRuleType ruleType,
          final String propertyName,
          final UpdateRulePropertyCheck propertyCheck,
          final @Nullable ErrorLogger errorReporter){
    super(ruleType, propertyName, propertyCheck, SUPPORTED_CHECKS, errorReporter);
  }

  /**
   * Checks rule between two packages. Compares the new update package metadata to the installed
   * package metadata, and if all conditions are met, update will be allowed.
   *
   * @param existingPackageInfo PackageInfo of an already installed package
   * @param newPackageMetadata Metadata of a package to compare
   */
  @Override
  public boolean checkRule(PackageInfo existingPackageInfo, ImmutableMap<String, String> newPackageMetadata) {
    // The installed value is read first. A value missing or unparseable on either side makes the
    // rule pass, so such a rule never blocks an update.
    final T installedValue = getInstalledValue(existingPackageInfo);
    if (installedValue == null) {
      DebugLogger.debug(TAG,
              "Installed metadata is null or doesn't contain property '%s' in installed package,"
                      + " skipping rule %s",
              mPropertyName, this);
      return true;
    }

    final T newValue = getNewValue(newPackageMetadata);
    if (newValue == null) {
      DebugLogger.debug(TAG,
              "New metadata is null or doesn't contain property '%s' in new metadata," +
                      " skipping rule %s",
              mPropertyName, this);
      return true;
    }

    // Reached only with two non-null values, so compareValues implementations need no null
    // handling.
    return compareValues(newValue, installedValue);
  }

  @Nullable
  private T getInstalledValue(final PackageInfo packageInfo) {
    // containsKey separates an absent key from a present one. readValueFromBundle may still return
    // null for a value of the wrong type.
    if (packageInfo.applicationInfo != null &&
            packageInfo.applicationInfo.metaData != null &&
            packageInfo.applicationInfo.metaData.containsKey(mPropertyName)) {
      return readValueFromBundle(packageInfo.applicationInfo.metaData);
    }
    return null;
  }

  @Nullable
  private T getNewValue(final ImmutableMap<String, String> packageMetadata) {
    @Nullable
    final String packageMetadataStringValue = packageMetadata.get(mPropertyName);
    if (packageMetadataStringValue == null) {
      return null;
    }

    return parseValue(packageMetadataStringValue);
  }

  /**
   * The default reads the entry as a String. Bundle.getString returns the null default for
   * non-String values. Subclasses whose installed values use another type override this.
   */
  protected T readValueFromBundle(final Bundle bundle) {
    final String propVal = bundle.getString(mPropertyName, null);
    if (propVal == null) {
      DebugLogger.debug(TAG, "String Meta-data '%s' doesn't exist " +
                      " in installed package, skipping rule %s",
              mPropertyName, this);
      return null;
    }

    return parseValue(propVal);
  }

  /**
   * Sub classes implement this method with their own parsing code.
   * @param valueString       String to parse
   */
  abstract @Nullable T parseValue(final String valueString);

  /**
   * Sub classes can implement this to perform the comparisons and return a result.
   *
   * @param newValue  The value from the new package to update
   * @param installedValue The value from the installed package.
   * @return true if the rule passes, false otherwise.
   */
  protected abstract boolean compareValues(final T newValue, final T installedValue);
}
