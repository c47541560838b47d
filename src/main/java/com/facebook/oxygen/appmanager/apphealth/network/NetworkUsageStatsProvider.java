/*
 * Reports how many bytes this app received and sent, over mobile networks and over all networks,
 * since metrics were last collected. computeUsageDelta takes cumulative counters from NetworkUsage
 * and loads the previous counters from shared preferences. It saves the current counters as the
 * new baseline and returns the difference. The UsageDelta type holds both the raw cumulative
 * counters and the computed differences, each tagged with a clock timestamp. When counters are
 * unavailable, the metric map comes back empty.
 */
package com.facebook.oxygen.appmanager.apphealth.network;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.apphealth.metrics.AppHealthMetrics;

import java.util.HashMap;
import java.util.Map;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class NetworkUsageStatsProvider implements AppHealthMetrics {
  @Override
  public String getName() {
    return "network_usage_stats";
  }

  public static final NetworkUsageStatsProvider create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NetworkUsageStatsProvider(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  private InjectionContext injectionContext;
  /**
   * The three dependencies are lazy providers, resolved only on their first get() inside
   * getMetrics.
   */
  private final Provider<NetworkUsage> networkUsage;
  private final Provider<SharedPreferences> prefs;
  private final Provider<Clock> clock;

  public NetworkUsageStatsProvider(InjectionContext injector) {
    this.networkUsage =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.NETWORK_USAGE_PROVIDER_ID, injectionContext);
    this.prefs =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES_PROVIDER_ID, injectionContext);
    this.clock = InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_PROVIDER_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public Map<String, ?> getMetrics() {
    final Map<String, Object> stats = new HashMap<>();
    final UsageDelta usageDelta = computeUsageDelta();
    if (usageDelta == null) {
      // No current reading, as on API 28 and later, yields an empty map rather than zeros.
      return stats;
    }

    stats.put("mobile_rx_delta", usageDelta.mobileRxDelta);
    stats.put("mobile_tx_delta", usageDelta.mobileTxDelta);
    stats.put("total_rx_delta", usageDelta.totalRxDelta);
    stats.put("total_tx_delta", usageDelta.totalTxDelta);
    return stats;
  }

  /**
   * Used both for cumulative counters (stored baseline and current reading) and for their
   * differences; timestampMillis stays private and serves only the baseline-age check.
   */
  public static class UsageDelta {
    /** Bytes received through mobile networks. */
    public final long mobileRxDelta;
    /** Bytes sent through mobile networks. */
    public final long mobileTxDelta;
    /** Bytes received through all networks. */
    public final long totalRxDelta;
    /** Bytes sent through all networks. */
    public final long totalTxDelta;

    /** Time of capture. */
    private final long timestampMillis;

    UsageDelta(long mobileRxDelta, long mobileTxDelta, long totalRxDelta, long totalTxDelta,
        long timestampMillis) {
      this.mobileRxDelta = mobileRxDelta;
      this.mobileTxDelta = mobileTxDelta;
      this.totalRxDelta = totalRxDelta;
      this.totalTxDelta = totalTxDelta;
      this.timestampMillis = timestampMillis;
    }
  }

  UsageDelta computeUsageDelta() {
    // Reading the current counters first means a failed read leaves the stored baseline untouched.
    final UsageDelta currentSnapshot = readCurrentSnapshot();
    if (currentSnapshot == null) {
      return null;
    }

    final UsageDelta lastSnapshot = readStoredSnapshot();
    // The baseline is replaced before the subtraction returns, so each call covers only the
    // interval since the previous call; two calls in quick succession give a second result near
    // zero.
    storeSnapshot(currentSnapshot);

    return subtractBaseline(lastSnapshot, currentSnapshot);
  }

  /**
   * Subtracts the baseline from the current usage snapshot, unless the baseline was recorded
   * before the last boot, in which case the current snapshot is returned as is.
   */
  private static UsageDelta subtractBaseline(UsageDelta baseline, UsageDelta current) {
    // If the gap between the clock timestamps is at least the time since boot, the baseline
    // predates the reboot. The counters restarted, so current is returned raw. Example: an age of
    // 3,600,000 ms against an uptime of 600,000 ms takes this branch. With no stored baseline the
    // timestamp reads 0, so the age is the whole current timestamp.
    final long baselineAge = current.timestampMillis - baseline.timestampMillis;
    if (baselineAge >= SystemClock.elapsedRealtime()) {
      // Baseline was captured before the last boot.
      return current;
    }

    // Subtracts field by field and keeps the current timestamp; for example, total received 5,000
    // minus a baseline of 3,000 gives 2,000.
    return new UsageDelta(current.mobileRxDelta - baseline.mobileRxDelta,
        current.mobileTxDelta - baseline.mobileTxDelta,
        current.totalRxDelta - baseline.totalRxDelta,
        current.totalTxDelta - baseline.totalTxDelta, current.timestampMillis);
  }

  private UsageDelta readStoredSnapshot() {
    // Any missing key reads as 0, giving an all-zero baseline with timestamp 0.
    return new UsageDelta(prefs.get().getLong("mobile_bytes_received", 0),
        prefs.get().getLong("mobile_bytes_sent", 0),
        prefs.get().getLong("total_bytes_received", 0),
        prefs.get().getLong("total_bytes_sent", 0),
        prefs.get().getLong("network_stats_timestamp", 0));
  }

  private UsageDelta readCurrentSnapshot() {
    // Two separate queries, each parsing the stats file again: MOBILE for the mobile counters and
    // ALL for the totals.
    final NetworkUsage.UsageSnapshot mobileSnapshot =
        networkUsage.get().getUsageSnapshot(NetworkUsage.NetworkType.MOBILE);
    final NetworkUsage.UsageSnapshot allSnapshot =
        networkUsage.get().getUsageSnapshot(NetworkUsage.NetworkType.ALL);
    // Both readings are required; if either is null, no snapshot is built.
    if (mobileSnapshot == null || allSnapshot == null) {
      return null;
    }

    return new UsageDelta(mobileSnapshot.rxBytes, mobileSnapshot.txBytes, allSnapshot.rxBytes,
        allSnapshot.txBytes, clock.get().now());
  }

  private void storeSnapshot(UsageDelta usageDelta) {
    // commit() writes synchronously, so the new baseline is persisted before computeUsageDelta
    // returns; the keys must match those read in readStoredSnapshot.
    prefs.get().edit()
        .putLong("mobile_bytes_received", usageDelta.mobileRxDelta)
        .putLong("mobile_bytes_sent", usageDelta.mobileTxDelta)
        .putLong("total_bytes_received", usageDelta.totalRxDelta)
        .putLong("total_bytes_sent", usageDelta.totalTxDelta)
        .putLong("network_stats_timestamp", usageDelta.timestampMillis)
        .commit();
  }
}
