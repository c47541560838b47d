/*
 * Maps an update rule type to its control rule class and passes the package name, property check
 * and error logger to that rule's constructor unchanged.
 */
package com.facebook.oxygen.appmanager.update.controlrules.rule;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

public class RuleFactory {
  public static AbstractUpdateControlRule createRule(
      ProtocolConstants.UpdateRuleType ruleType,
      String packageName,
      ProtocolConstants.UpdateRulePropertyCheck propertyCheck,
      ErrorLogger errorLogger) {
    switch (ruleType) {
      case PROVIDER:
        return new ProviderUpdateControlRule(packageName, propertyCheck, errorLogger);
      case INT_METADATA:
        return new IntMetadataUpdateControlRule(packageName, propertyCheck, errorLogger);
      case INT_ARRAY_METADATA:
        return new IntArrayMetadataUpdateControlRule(packageName, propertyCheck, errorLogger);
      case STR_METADATA:
        return new StringMetadataUpdateControlRule(packageName, propertyCheck, errorLogger);
      // A rule type with no case above throws instead of returning null, so a caller gets either a
      // rule or an exception; a null ruleType fails earlier, since a switch on a null enum throws
      // NullPointerException.
      default:
        throw new IllegalArgumentException("Unsupported rule type: " + ruleType);
    }
  }
}
