/*
 * Decides whether the device should stay in restricted mode by deriving three policies and merging
 * them by priority: one from the factory partner ID, one from Build.MANUFACTURER and one from the
 * first SIM's operator code. reevaluate, isRestricted and isExplicitlyRestricted all go through
 * computePolicy. computePolicy rereads factory settings, the build value and the SIM tracker on
 * each call, so nothing is cached. reevaluate runs at startup and when the first SIM is detected;
 * while restricted, it computes the decision and writes it to the debug log.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import android.os.Build;
import android.text.TextUtils;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.configuration.sim.SimInfo;
import com.facebook.oxygen.appmanager.configuration.sim.SimListener;
import com.facebook.oxygen.appmanager.configuration.sim.SimTracker;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.common.init.LowPriorityInitializer;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Map;

/**
 * Checks the restricted mode rules.
 * <p/>
 * The partner ID, the manufacturer and the first SIM's MCC/MNC each yield a policy; the policy
 * with the highest priority decides.
 */
public class PartnerCondition implements
    SimListener,
    LowPriorityInitializer {

  /**
   * Entries are matched by comparing each PartnerId's getId() with the normalized partner ID; a
   * partner not listed here yields ImplicitUnrestricted.
   */
  private static final Map<PartnerId, Policy> partnerPolicies = ImmutableMap.<PartnerId, Policy>builder()
      .put(PartnerId.BUILDING8, Policy.ExplicitUnrestricted)
      .put(PartnerId.Telly, Policy.ExplicitUnrestricted)
      .put(PartnerId.LAVA, Policy.ExplicitUnrestricted)
      .put(PartnerId.GIONEE, Policy.ExplicitUnrestricted)
      .put(PartnerId.TRANSSION, Policy.ExplicitUnrestricted)
      .put(PartnerId.SAMSUNG, Policy.ImplicitRestricted)
      .put(PartnerId.VODAFONE, Policy.ExplicitRestricted)
      .put(PartnerId.TELEFONICA, Policy.ExplicitRestricted)
      .put(PartnerId.VIVO, Policy.ExplicitRestricted)
      .put(PartnerId.CRICKET, Policy.ImplicitRestricted)
      .put(PartnerId.VERIZON, Policy.ImplicitRestricted)
      .build();

  /**
   * Keys are compared against the lowercased manufacturer, so a reported "Samsung" also matches.
   */
  private static final ImmutableMap<String, Policy> manufacturerPolicies = ImmutableMap.<String, Policy>builder()
      .put("samsung", Policy.ImplicitRestricted)
      .build();

  /**
   * Operator codes that yield ImplicitRestricted; matching ignores case, so "310vzw" matches the
   * last entry.
   */
  private static final ImmutableSet<String> carrierCodes =
      ImmutableSet.of(
          "311480",
          "31004", "310004", "310005", "310006", "310010",
          "310012", "310013", "311012",
          "204046",
          "310VZW"
      );

  private final Lazy<RestrictedModeController> restrictedModeManager;
  private final Lazy<FactorySettingsStorage> partnerSettings;
  private final Lazy<SimTracker> simSettings;
  private InjectionContext $injectionScope;

  /**
   * Creates an instance within the given injector's context.
   */
  public static final PartnerCondition newInstance(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new PartnerCondition(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PartnerCondition(InjectionContext $injectionContext) {
    this.restrictedModeManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, $injectionScope);
    this.partnerSettings = InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE);
    this.simSettings = InjectorRegistry.getLazy(BindingIds.BindingKeys.SIM_TRACKER);
    this.$injectionScope = new InjectionContext(0, $injectionContext);
  }

  @Override
  public void run() {
    reevaluate();
  }

  /**
   * The SIM part of the policy can change once a first SIM appears, so the whole decision is
   * recomputed.
   */
  @Override
  public void onFirstSimDetected(SimInfo simInfo) {
    reevaluate();
  }

  /**
   * Only the first SIM feeds the policy, so later SIMs trigger nothing.
   */
  @Override
  public void onNewSimDetected(SimInfo simInfo) {
    // Intentionally does nothing.
  }

  void reevaluate() {
    // Once restricted mode is off, no policy is computed and nothing is logged.
    if (!restrictedModeManager.get().isRestricted()) {
      return;             // Not in restricted mode (already exited)
    }

    PolicyDecision policyDecision = computePolicy();
    // The decision is computed either way; the breakdown is written only when level 4 is loggable.
    if (DebugLogger.isLoggable(4)) {
      DebugLogger.info("PartnerCondition", "Staying in restricted mode:");
      DebugLogger.info("PartnerCondition", "  Decision: %s", policyDecision.combinedPolicy);
      DebugLogger.info("PartnerCondition",
                    "  PartnerID: %s (=> %s)",
                    describePartner(),
                    policyDecision.partnerPolicy
      );
      DebugLogger.info("PartnerCondition",
                    "  Manufacturer: %s (=> %s)",
                    getManufacturer(),
                    policyDecision.manufacturerPolicy
      );
      DebugLogger.info("PartnerCondition",
                    "  First MCC/MNC: %s (=> %s)",
                    describeSim(),
                    policyDecision.simPolicy
      );
    }
  }

  public boolean isExplicitlyRestricted() {
    // True only when the merged policy is ExplicitRestricted; an ImplicitRestricted result returns
    // false here, although isRestricted returns true.
    return computePolicy().combinedPolicy == Policy.ExplicitRestricted;
  }

  /** Whether the merged policy keeps the device restricted, explicitly or implicitly. */
  public boolean isRestricted() {
    return computePolicy().combinedPolicy.isRestricted();
  }

  public PolicyDecision computePolicy() {
    Policy partnerPolicy = getPartnerPolicy();
    Policy manufacturerPolicy = getManufacturerPolicy();
    Policy simPolicy = getSimPolicy();
    // Example: partner LAVA gives ExplicitUnrestricted (4), a Samsung maker gives
    // ImplicitRestricted (2) and a missing SIM gives ExplicitRestricted (3). The merge picks
    // ExplicitUnrestricted, so the device is not restricted.
    Policy combined = Policy.merge(
        partnerPolicy,
        manufacturerPolicy,
        simPolicy
    );
    return new PolicyDecision(partnerPolicy, manufacturerPolicy, simPolicy, combined);
  }

  Policy getPartnerPolicy() {
    Optional<String> partnerId = partnerSettings.get().getSettings().getPartnerId();
    if (partnerId.isPresent()) {
      // A partner ID still pending configuration remains restricted
      String rawPartnerId = partnerId.get();
      // The pending-configuration check uses the raw value, before normalization, and keeps the
      // device ImplicitRestricted.
      if (PartnerId.isPendingConfiguration(rawPartnerId)) {
        return Policy.ImplicitRestricted;
      } else {
        // Now calculate the normalized version so we can apply policies
        String normalizedPartnerId = PartnerId.normalize(rawPartnerId);
        // Linear scan over the eleven entries; the first id equal to the normalized ID wins.
        for (Map.Entry<PartnerId, Policy> entry : partnerPolicies.entrySet()) {
          if (normalizedPartnerId.equals(entry.getKey().getId())) {
            return entry.getValue();
          }
        }
        return Policy.ImplicitUnrestricted;
      }
    }
    // No partner ID at all counts as ImplicitUnrestricted, the lowest priority, so the other two
    // sources decide.
    return Policy.ImplicitUnrestricted;
  }

  Policy getManufacturerPolicy() {
    // Locale.US keeps the lowercasing independent of the device locale, so letters such as a
    // Turkish dotted or dotless i map the same everywhere.
    String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
    for (Map.Entry<String, Policy> manufacturerPolicy : manufacturerPolicies.entrySet()) {
      // Do a lowercase check
      if (manufacturer.equals(manufacturerPolicy.getKey().toLowerCase(Locale.US))) {
        return manufacturerPolicy.getValue();
      }
    }
    return Policy.ImplicitUnrestricted;
  }

  Policy getSimPolicy() {
    Optional<SimInfo> firstSim = simSettings.get().getFirstSim();
    // A missing SIM yields ExplicitRestricted, which only a partner-level ExplicitUnrestricted can
    // outrank.
    if (!firstSim.isPresent()) {
      DebugLogger.debug("PartnerCondition", "First sim is not present");
      // If first sim is not detected restricted mode should NOT be lifted.
      return Policy.ExplicitRestricted;
    } else {
      String operator = firstSim.get().operator;
      // TextUtils.isEmpty treats null and "" alike, and both give ExplicitRestricted.
      if (TextUtils.isEmpty(operator)) {
        DebugLogger.debug("PartnerCondition", "First sim. Empty mcc/mnc pair.");
        // If there is no correct mcc/mnc pair we should NOT lift restricted mode.
        return Policy.ExplicitRestricted;
      } else {
        // Process restricted exceptions for regions
        if (operator.startsWith("2") || operator.startsWith("302")) {
          // Any operator code beginning with "2" or "302" returns ExplicitRestricted here, before
          // the carrier set is consulted.
          DebugLogger.debug("PartnerCondition", "First sim. Detected RESTRICTED region.");
          return Policy.ExplicitRestricted;
        }

        // Known carrier codes stay restricted
        if (isRestrictedCarrier(operator)) {
          DebugLogger.debug("PartnerCondition", "First sim. Detected VERIZON phone.");
          return Policy.ImplicitRestricted;
        }

        // Any other non-empty operator code that is not in the carrier set, e.g. "40410", is
        // ImplicitUnrestricted.
        return Policy.ImplicitUnrestricted;
      }
    }
  }

  boolean isRestrictedCarrier(String mcc_mnc) {
    // Both sides are lowercased with Locale.US, so letters in an operator code compare without
    // regard to case.
    String toCompare = mcc_mnc.toLowerCase(Locale.US);
    for (String code : carrierCodes) {
      if (code.toLowerCase(Locale.US).equals(toCompare)) {
        return true;
      }
    }
    return false;
  }

  private String getManufacturer() {
    return Build.MANUFACTURER;
  }

  /**
   * Produces the normalized ID, followed by the parsed PartnerId enum name in brackets when the
   * raw ID parses, or "none" when no partner ID is stored.
   */
  private String describePartner() {
    Optional<String> partnerId = partnerSettings.get().getSettings().getPartnerId();
    if (partnerId.isPresent()) {
      String normalizedPartnerId = PartnerId.normalize(partnerId.get());
      Optional<PartnerId> parsedId = PartnerId.fromRawId(partnerId.get());
      if (parsedId.isPresent()) {
        return normalizedPartnerId + " [" + parsedId.get().name() + "]";
      } else {
        return normalizedPartnerId;
      }
    }
    return "none";
  }

  private String describeSim() {
    Optional<SimInfo> simIdent = simSettings.get().getFirstSim();
    if (!simIdent.isPresent()) {
      return "none";
    } else {
      return simIdent.get().operator;
    }
  }

  /**
   * Holds the three source policies alongside their merge, so reevaluate can log each input next
   * to the result.
   */
  static class PolicyDecision {
    public final Policy partnerPolicy;
    public final Policy manufacturerPolicy;
    public final Policy simPolicy;
    public final Policy combinedPolicy;

    public PolicyDecision(
        Policy partnerPolicy,
        Policy manufacturerPolicy,
        Policy simPolicy,
        Policy combinedPolicy) {
      this.partnerPolicy = partnerPolicy;
      this.manufacturerPolicy = manufacturerPolicy;
      this.simPolicy = simPolicy;
      this.combinedPolicy = combinedPolicy;
    }
  }

  /**
   * Declaration order differs from priority: ExplicitUnrestricted (4) outranks ExplicitRestricted
   * (3), then ImplicitRestricted (2), then ImplicitUnrestricted (1).
   */
  enum Policy {

    ExplicitRestricted(3),
    ImplicitRestricted(2),
    ExplicitUnrestricted(4),
    ImplicitUnrestricted(1),;

    final int mPriority;

    Policy(int priority) {
      this.mPriority = priority;
    }

    /**
     * Only the two restricted values count here; priority plays no part.
     */
    public boolean isRestricted() {
      return this == ImplicitRestricted || this == ExplicitRestricted;
    }

    static Policy merge(Policy... policies) {
      // Requires at least one argument, since it starts from the first; the only caller passes
      // three.
      Policy bestPolicy = policies[0];
      for (Policy policy : policies) {
        // The strict comparison keeps the earlier policy on a tie, which can only happen between
        // equal values because each priority is distinct.
        if (bestPolicy.mPriority < policy.mPriority) {
          bestPolicy = policy;
        }
      }
      return bestPolicy;
    }
  }
}
