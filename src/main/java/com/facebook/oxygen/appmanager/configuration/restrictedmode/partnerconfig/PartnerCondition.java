/*
 * Computes three restricted-mode policies, one each from the factory partner id,
 * Build.MANUFACTURER and the first SIM's MCC/MNC, and merges them by priority into a
 * PolicyDecision. evaluatePolicies re-reads all three sources on each call and caches nothing.
 * Settings changes and SIM changes both lead to logDecision, which prints the breakdown only while
 * the device is already restricted. isExplicitlyRestricted is the boolean query built on the same
 * evaluation.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode.partnerconfig;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsManager;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.common.listener.ChangeListener;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeState;
import com.facebook.preloads.platform.common.telephony.sim.SimInfo;
import com.facebook.preloads.platform.common.telephony.sim.SimInfoListener;
import com.facebook.preloads.platform.common.telephony.sim.SimInfoProvider;
import com.facebook.bindings.BindingIds;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Map;

/**
 * Decides the restricted-mode policy by merging the partner id, manufacturer and first sim card
 * policies.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PartnerCondition implements ChangeListener, SimInfoListener {

    /**
     * Priority order is ExplicitUnrestricted 4, ExplicitRestricted 3, ImplicitRestricted 2,
     * ImplicitUnrestricted 1, so an explicit unrestricted source outranks even an explicit
     * restricted one.
     */
    public enum Policy {
        ExplicitRestricted(3),
        ImplicitRestricted(2),
        ExplicitUnrestricted(4),
        ImplicitUnrestricted(1),
        ;

        // The policy with the highest priority wins in merge().
        final int mPriority;

        Policy(int priority) {
            mPriority = priority;
        }

        /**
         * Starts from the first element and replaces it only on a strictly higher priority, so
         * ties keep the earlier policy; an empty array throws ArrayIndexOutOfBoundsException.
         * Example: ImplicitRestricted, ImplicitUnrestricted, ExplicitRestricted yields
         * ExplicitRestricted.
         */
        static Policy merge(Policy... policies) {
            Policy result = policies[0];
            for (Policy rhs : policies) {
                if (result.mPriority < rhs.mPriority) {
                    result = rhs;
                }
            }
            return result;
        }

        public boolean isRestricted() {
            return (this == ImplicitRestricted || this == ExplicitRestricted);
        }
    }

    /**
     * Searched by a linear scan that compares each key's getId() with the normalized partner id;
     * ids with no entry fall back to ImplicitUnrestricted.
     */
    private static final Map<PartnerId, Policy> policyByPartnerId =
            ImmutableMap.<PartnerId, Policy>builder()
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
     * Keys are lower-cased with Locale.US before comparison, so matching against the lower-cased
     * manufacturer ignores case.
     */
    private static final ImmutableMap<String, Policy> policyByManufacturer =
            ImmutableMap.<String, Policy>builder()
                    .put("samsung", Policy.ImplicitRestricted)
                    .build();

    /**
     * Compared case-insensitively in isVerizonMccMnc, so the alphanumeric entry also matches its
     * lower-case form.
     */
    private static final ImmutableSet<String> verizonMccMncs =
            ImmutableSet.of(
                    "311480", "31004", "310004", "310005", "310006", "310010", "310012", "310013",
                    "311012", "204046", "310VZW");

    private final Lazy<RestrictedModeState> restrictedModeState =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.RESTRICTED_MODE_STATE);
    private final Lazy<FactorySettingsManager> factorySettings =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_MANAGER);
    private final Lazy<SimInfoProvider> simInfoProvider =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.SIM_INFO_PROVIDER);

    public static final PartnerCondition create(int id, InjectionContext injector, Object obj) {
        return new PartnerCondition();
    }

    @Override
    public void onChanged() {
        logDecision();
    }

    @Override
    public void onSimInfoChanged(SimInfo phoneInfo) {
        logDecision();
    }

    /**
     * SIM removal does not re-log the decision; only settings changes and SIM changes do.
     */
    @Override
    public void onSimInfoRemoved(SimInfo phoneInfo) {
        // No action necessary
    }

    /**
     * Returns at once when the device is not restricted; otherwise it evaluates the policies
     * before checking INFO loggability, so the sources are read even when nothing is printed.
     */
    void logDecision() {
        if (!restrictedModeState.get().isRestricted()) {
            return;
        }

        final PolicyDecision policyDecision = evaluatePolicies();
        if (DebugLogger.isLoggable(Log.INFO)) {
            DebugLogger.info("PartnerCondition", "Staying in restricted mode:");
            DebugLogger.info("PartnerCondition", "  Decision: %s", policyDecision.finalPolicy);
            DebugLogger.info(
                    "PartnerCondition",
                    "  PartnerID: %s (=> %s)",
                    describePartnerId(),
                    policyDecision.partnerPolicy);
            DebugLogger.info(
                    "PartnerCondition",
                    "  Manufacturer: %s (=> %s)",
                    getManufacturer(),
                    policyDecision.manufacturerPolicy);
            DebugLogger.info(
                    "PartnerCondition",
                    "  First MCC/MNC: %s (=> %s)",
                    describeSimMccMnc(),
                    policyDecision.simPolicy);
        }
    }

    /**
     * True only when the merged result is exactly ExplicitRestricted; an ExplicitUnrestricted
     * partner outranks it and any implicit result counts as not explicit.
     */
    public boolean isExplicitlyRestricted() {
        final PolicyDecision policyDecision = evaluatePolicies();
        return (policyDecision.finalPolicy == Policy.ExplicitRestricted);
    }

    /**
     * Example: no partner id, a samsung manufacturer and SIM 310004 give ImplicitUnrestricted,
     * ImplicitRestricted and ImplicitRestricted, which merge to ImplicitRestricted.
     */
    public PolicyDecision evaluatePolicies() {
        final Policy initialPartnerPolicy = getPartnerPolicy();
        final Policy initialManufacturerPolicy = getManufacturerPolicy();
        final Policy initialSimPolicy = getSimPolicy();

        final Policy finalPolicy =
                Policy.merge(initialPartnerPolicy, initialManufacturerPolicy, initialSimPolicy);
        return new PolicyDecision(
                initialPartnerPolicy, initialManufacturerPolicy, initialSimPolicy, finalPolicy);
    }

    public static class PolicyDecision {

        public final Policy partnerPolicy;
        public final Policy manufacturerPolicy;
        public final Policy simPolicy;
        public final Policy finalPolicy;

        public PolicyDecision(
                Policy partnerPolicy,
                Policy manufacturerPolicy,
                Policy simPolicy,
                Policy finalDecision) {
            this.partnerPolicy = partnerPolicy;
            this.manufacturerPolicy = manufacturerPolicy;
            this.simPolicy = simPolicy;
            this.finalPolicy = finalDecision;
        }
    }

    /**
     * The pending-configuration check runs on the raw id before normalization, and it takes
     * precedence over the map, so a pending id is always ImplicitRestricted.
     */
    Policy getPartnerPolicy() {
        // 1. Rule by partner_id
        final Optional<String> maybePartnerId =
                factorySettings.get().getSettings().getPartnerId();
        if (!maybePartnerId.isPresent()) {
            return Policy.ImplicitUnrestricted;
        }

        if (PartnerId.isPendingConfiguration(maybePartnerId.get())) {
            return Policy.ImplicitRestricted;
        }

        final String partnerId = PartnerId.normalize(maybePartnerId.get());
        for (Map.Entry<PartnerId, Policy> entry : policyByPartnerId.entrySet()) {
            if (partnerId.equals(entry.getKey().getId())) {
                return entry.getValue();
            }
        }

        return Policy.ImplicitUnrestricted;
    }

    Policy getManufacturerPolicy() {
        // 2. Rule by manufacturer
        final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        for (Map.Entry<String, Policy> entry : policyByManufacturer.entrySet()) {
            if (manufacturer.equals(entry.getKey().toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }

        return Policy.ImplicitUnrestricted;
    }

    @SuppressWarnings("FallThrough")
    Policy getSimPolicy() {
        // 3. First sim card
        final Optional<SimInfo> maybeFirstSimInfo =
                simInfoProvider.get().getFirstSimInfo();
        // A missing first SIM is treated as ExplicitRestricted, which only an ExplicitUnrestricted
        // partner policy can outrank in merge.
        if (!maybeFirstSimInfo.isPresent()) {
            DebugLogger.debug("PartnerCondition", "First sim is not present");
            return Policy.ExplicitRestricted;
        }

        final String mccmnc = maybeFirstSimInfo.get().mccMnc;
        // The emptiness check also guards substring(0, 1) below against an empty string.
        if (TextUtils.isEmpty(mccmnc)) {
            DebugLogger.debug("PartnerCondition", "First sim. Empty mcc/mnc pair.");
            return Policy.ExplicitRestricted;
        }

        // The first digit picks the region: "2" is always ExplicitRestricted, and a "3" code is
        // ExplicitRestricted when it starts with 302 and ImplicitRestricted when it is in the
        // Verizon set. Any other "3" code falls through to ImplicitUnrestricted, as does every
        // other first character. Example: "310004" gives ImplicitRestricted and "310260" gives
        // ImplicitUnrestricted.
        switch (mccmnc.substring(0, 1)) {
            case "2":
                DebugLogger.debug("PartnerCondition", "First sim. Detected RESTRICTED region.");
                return Policy.ExplicitRestricted;
            case "3":
                if (mccmnc.startsWith("302")) {
                    DebugLogger.debug("PartnerCondition", "First sim. Detected RESTRICTED region.");
                    return Policy.ExplicitRestricted;
                } else if (isVerizonMccMnc(mccmnc)) {
                    DebugLogger.debug("PartnerCondition", "First sim. Detected VERIZON phone.");
                    return Policy.ImplicitRestricted;
                }
                // intended fallthrough
            default:
                return Policy.ImplicitUnrestricted;
        }
    }

    /**
     * Both sides are lower-cased with Locale.US, so the match is an exact but case-insensitive
     * one.
     */
    boolean isVerizonMccMnc(final String mccmnc) {
        final String normalizedMccMnc = mccmnc.toLowerCase(Locale.US);
        for (final String mccMnc : verizonMccMncs) {
            if (mccMnc.toLowerCase(Locale.US).equals(normalizedMccMnc)) {
                return true;
            }
        }
        return false;
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns "none" when no partner id is set. Otherwise it returns the normalized id, followed
     * by the enum name in brackets when fromRawId recognizes the raw id, so unknown ids print
     * without a bracket.
     */
    private String describePartnerId() {
        final Optional<String> maybeId =
                factorySettings.get().getSettings().getPartnerId();
        if (maybeId.isPresent()) {
            final String partnerId = PartnerId.normalize(maybeId.get());

            final Optional<PartnerId> maybePartnerId = PartnerId.fromRawId(maybeId.get());
            return maybePartnerId.isPresent() ? partnerId + " [" + maybePartnerId.get().name() + "]" : partnerId;
        } else {
            return "none";
        }
    }

    /**
     * Used only for the log line; it returns the raw mccMnc of the first SIM, or "none" when no
     * SIM is present.
     */
    private String describeSimMccMnc() {
        final Optional<SimInfo> maybeFirstSimInfo =
                simInfoProvider.get().getFirstSimInfo();
        if (maybeFirstSimInfo.isPresent()) {
            return maybeFirstSimInfo.get().mccMnc;
        } else {
            return "none";
        }
    }
}
