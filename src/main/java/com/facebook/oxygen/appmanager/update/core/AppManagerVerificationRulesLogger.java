/*
 * Logs an analytics event before and after each verification rule runs. The "before" path carries
 * the rule's name. The "after" path also carries whether the result allowed, denied or was absent.
 * Both hooks go through shouldLog, which needs a named rule and logging not turned off in the
 * settings. The analytics logger and the settings are fetched lazily from the injector. Two nested
 * funnel classes define numbered step enums that track progress through full-APK verification and
 * module verification under separate funnel names.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.configuration.settings.AppManagerSettings;
import com.facebook.oxygen.common.funnel.FunnelLogger;
import com.facebook.oxygen.common.rules.Rule;
import com.facebook.oxygen.common.rules.RuleListener;
import com.facebook.oxygen.common.rules.result.RuleResult;
import com.facebook.oxygen.common.security.decision.AllowDecision;
import com.facebook.oxygen.common.security.decision.DenyDecision;
import com.facebook.oxygen.common.security.subject.VerificationSubject;
import com.facebook.preloads.platform.common.logging.AnalyticsLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class AppManagerVerificationRulesLogger
    implements RuleListener<
        VerificationSubject, RuleResult<AllowDecision, DenyDecision>> {

  private InjectionContext injectionScope;
  private final Lazy<AnalyticsLogger> analyticsLogger;
  private final Lazy<AppManagerSettings> configurationProvider;

  /**
   * Enters the scope of the given injection context for construction and exits it in finally, so
   * the scope is left even if the constructor throws; the int and context arguments are not read.
   */
  public static final AppManagerVerificationRulesLogger getInstance(
      int unused, InjectionContext injectorLike, Object context) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new AppManagerVerificationRulesLogger(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public AppManagerVerificationRulesLogger(InjectionContext injectorLike) {
    this.analyticsLogger =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionScope);
    this.configurationProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_MANAGER_SETTINGS, injectionScope);
    this.injectionScope = new InjectionContext(0, injectorLike);
  }

  /** @see RuleListener#onAfterRule */
  @Override
  public void onAfterRule(
      Rule<VerificationSubject, RuleResult<AllowDecision, DenyDecision>> resultsHolder,
      Optional<RuleResult<AllowDecision, DenyDecision>> lastResult,
      VerificationSubject verificationSubject) {
    // A rule without a name yields an absent Optional, so shouldLog skips it and get() below is
    // only reached when a name exists.
    Optional<String> decisionLabel = resultsHolder.getName();
    if (shouldLog(decisionLabel)) {
      String decision = getDecisionLabel(lastResult);
      // For a rule named "sig" whose result is allowed, this builds
      // "/appmanager_verification_rules_after/sig/allow"; with no result the last segment is
      // "skip".
      String path =
          StringUtils.format(
              "/appmanager_verification_rules_after/%s/%s", decisionLabel.get(), decision);
      analyticsLogger.get().log(path);
    }
  }

  /**
   * Turns the optional rule result into the last path segment: absent gives "skip", otherwise
   * isAllowed picks "allow" or "deny".
   */
  private String getDecisionLabel(
      Optional<RuleResult<AllowDecision, DenyDecision>> lastResult) {
    if (!lastResult.isPresent()) return "skip";

    return lastResult.get().isAllowed() ? "allow" : "deny";
  }

  /** @see RuleListener#onBeforeRule */
  @Override
  public void onBeforeRule(
      Rule<VerificationSubject, RuleResult<AllowDecision, DenyDecision>> resultsHolder,
      VerificationSubject verificationSubject) {
    Optional<String> decisionLabel = resultsHolder.getName();
    if (shouldLog(decisionLabel)) {
      String path =
          StringUtils.format("/appmanager_verification_rules_before/%s", decisionLabel.get());
      analyticsLogger.get().log(path);
    }
  }

  /**
   * Short-circuits on the name, so the settings are only loaded for named rules; they are read on
   * every call, so a change to the disable flag applies to the next rule.
   */
  private boolean shouldLog(Optional<String> decisionLabel) {
    return decisionLabel.isPresent()
        && !configurationProvider.get().isVerificationRulesLoggingDisabled();
  }

  /**
   * Funnel for full-APK verification, registered under its own name, starting at START and
   * reporting through the given FunnelLogger.
   */
  static final class AppManagerFullAPKVerificationRulesLoggerFunnel
      extends FunnelLogger.Funnel<
          AppManagerFullAPKVerificationRulesLoggerFunnel.Step> {

    AppManagerFullAPKVerificationRulesLoggerFunnel(
        FunnelLogger loggerProvider) {
      super("appmanager_verification_full_apk_rules_logger", Step.START, loggerProvider);
    }

    public enum Step implements FunnelLogger.FunnelStep {
      START(1),
      AFTER_POLICY_CREATION(2),
      GET_VERIFICATION_SUBJECT_BUILDER(3),
      GET_INSTALL_OPERATION(4),
      GET_VALID_ZIP_VERIFIER_BUILDER(5),
      GET_EXPECTED_SIGNATURE(6),
      GET_EXPECTED_SIGNATURES(7),
      GET_RELEASE_FILE_HASH(8),
      GET_EXTERNAL_SIGNATURE_ENGINE_IN_GET_VERIFICATION_SUBJECT(9),
      GET_EXTERNAL_SIGNATURE_TYPE_IN_GET_VERIFICATION_SUBJECT(10),
      GET_PERMISSIONS_IN_GET_VERIFICATION_SUBJECT(11),
      GET_BINARY_TYPE_IN_GET_VERIFICATION_SUBJECT(12),
      GET_RELEASE_APK_SIGNATURE_IN_GET_VERIFICATION_SUBJECT(13),
      COMPLETED_VERIFICATION_SUBJECT_FOR_FULL_APK(14),
      GET_VERIFICATION_SUBJECT(15),
      AFTER_SUBJECT_CREATION(16),
      AFTER_DECISION(17),
      AFTER_ANALYTICS_LOGGER(18);

      /**
       * Numeric step id handed to the funnel through getId.
       */
      private final int mId;

      private Step(int id) {
        mId = id;
      }

      @Override
      public int getId() {
        return mId;
      }
    }
  }

  /**
   * Funnel for verification of split modules, with its own name and a longer step list that
   * includes iteration over each module file.
   */
  static final class AppManagerModulesVerificationRulesLoggerFunnel
      extends FunnelLogger.Funnel<
          AppManagerModulesVerificationRulesLoggerFunnel.Step> {

    AppManagerModulesVerificationRulesLoggerFunnel(
        FunnelLogger loggerProvider) {
      super("appmanager_verification_modules_rules_logger", Step.START, loggerProvider);
    }

    public enum Step implements FunnelLogger.FunnelStep {
      START(1),
      AFTER_POLICY_CREATION(2),
      AFTER_SANDBOXED_APK_FILE(3),
      START_ITERATE_MODULE_FILE(4),
      AFTER_SANDBOXED_MODULE_FILE(5),
      AFTER_ADDING_VERIFICATION_MODULE(6),
      AFTER_ITERATING_ALL_MODULES_CREATION(7),
      AFTER_CREATING_VERIFICATION_SUBJECT(8),
      GET_INSTALL_OPERATION(9),
      GET_VALID_ZIP_VERIFIER_BUILDER(10),
      GET_EXPECTED_SIGNATURE(11),
      GET_EXPECTED_SIGNATURES(12),
      GET_RELEASE_FILE_HASH(13),
      GET_EXTERNAL_SIGNATURE_ENGINE_IN_GET_VERIFICATION_SUBJECT(14),
      GET_EXTERNAL_SIGNATURE_TYPE_IN_GET_VERIFICATION_SUBJECT(15),
      GET_PERMISSIONS_IN_GET_VERIFICATION_SUBJECT(16),
      GET_BINARY_TYPE_IN_GET_VERIFICATION_SUBJECT(17),
      GET_RELEASE_APK_SIGNATURE_IN_GET_VERIFICATION_SUBJECT(17),
      GET_VERIFICATION_SUBJECT_FOR_MODULES(18),
      GET_VERIFICATION_SUBJECT(19),
      GET_VERIFICATION_MODULE(20),
      GET_MODULE_EXTERNAL_SIGNATURES(21),
      AFTER_SUBJECT_CREATION(22),
      AFTER_DECISION(23),
      AFTER_ANALYTICS_LOGGER(24);

      private final int mId;

      private Step(int id) {
        mId = id;
      }

      @Override
      public int getId() {
        return mId;
      }
    }
  }
}
