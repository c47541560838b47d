package com.facebook.oxygen.appmanager.update.controlrules.rule;

import android.content.pm.PackageInfo;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRulePropertyCheck;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.UpdateRuleType;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * An abstract update rule to be used as base class for specialized update rules.
 */
public abstract class AbstractUpdateControlRule implements Serializable {

  /**
   * All four fields are set once in the constructor. mPropertyCheck is always a member of the
   * supported set passed there.
   */
  public final UpdateRuleType mRuleType;
  public final String mPropertyName;
  public final UpdateRulePropertyCheck mPropertyCheck;
  /**
   * May be null, so subclasses must check it before logging.
   */
  protected final @Nullable ErrorLogger mErrorReporter;

  /**
   * Creates a rule of type {@link UpdateRuleType} with property name and check.
   *
   * @param ruleType Type of the rule
   * @param propertyName Property to compare
   * @param propertyCheck To type of check to perform against the property
   * @param supportedChecks Set of supported checks for this property type
   * @param errorReporter Optional class to report errors to
   */
  protected AbstractUpdateControlRule(
      final UpdateRuleType ruleType,
      final String propertyName,
      final UpdateRulePropertyCheck propertyCheck,
      final ImmutableSet<UpdateRulePropertyCheck> supportedChecks,
      @Nullable final ErrorLogger errorReporter) {
    // Rejecting unsupported checks here lets parseRule turn a bad rule entry into null instead of
    // a rule that misbehaves later.
    if (!supportedChecks.contains(propertyCheck)) {
      throw new IllegalArgumentException(
              "Unsupported check: " + propertyCheck + " for rule type: " + ruleType);
    }
    this.mRuleType = ruleType;
    this.mPropertyName = propertyName;
    this.mPropertyCheck = propertyCheck;
    this.mErrorReporter = errorReporter;
  }

  /**
   * Checks rule between two packages. Compares the new update package metadata to the installed
   * package metadata, and if all conditions are met, update will be allowed.
   *
   * @param existingPackageInfo PackageInfo of an already installed package
   * @param newPackageMetadata Metadata of a package to compare
   */
  public abstract boolean checkRule(PackageInfo existingPackageInfo, ImmutableMap<String, String> newPackageMetadata);

  /**
   * Used in the log and warning messages of the rules, so it lists the identifying fields only.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("ruleType", mRuleType)
        .add("propertyName", mPropertyName)
        .add("propertyCheck", mPropertyCheck)
        .toString();
  }
}
