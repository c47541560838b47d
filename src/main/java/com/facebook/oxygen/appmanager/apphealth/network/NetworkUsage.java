/*
 * Reads this app's own received and sent byte counts from the kernel's per-UID traffic file
 * through hidden Android framework methods reached by reflection. getUsageSnapshot parses the
 * file, then totals the entries either over every interface or, for MOBILE, over a set of mobile
 * interface names. That set is the union of the names TrafficStats reports now and the names saved
 * earlier in shared preferences. It is written back whenever it grows, so an interface seen once
 * keeps counting later. On API 28 and later no snapshot is produced, and any reflection failure
 * surfaces as a RuntimeException.
 */
package com.facebook.oxygen.appmanager.apphealth.network;

import android.content.SharedPreferences;
import android.net.NetworkStats;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("JdkObsolete")
public class NetworkUsage {
  /**
   * Traffic statistics file handed to the internal parser in readNetworkStatsDetail.
   */
  private static final File STATS_FILE = new File("/proc/net/xt_qtaguid/stats");

  /** Describes the type of networks that we want to query usage for. */
  public enum NetworkType {
    /** Include usage for all networks. */
    ALL,
    /** Include usage for mobile networks only. */
    MOBILE,
  }

  /**
   * Lazy provider, so preferences are resolved only when a MOBILE query first needs the stored
   * interface names.
   */
  private final Provider<SharedPreferences> prefs;
  private InjectionContext injectionContext;

  public static final NetworkUsage create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NetworkUsage(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NetworkUsage(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.prefs =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES_PROVIDER_ID, injectionContext);
  }

  /**
   * Returns null for ALL, so getTotalEntry passes no interface set; for MOBILE it returns the
   * merged set described below.
   */
  private HashSet<String> getMobileInterfaceNames(NetworkType networkType)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    if (networkType != NetworkType.MOBILE) {
      return null;
    }

    String[] sysDefaultMobileIfaces = getSystemMobileInterfaces();
    Set<String> memoizedMobileIfaces = getStoredMobileInterfaces();
    HashSet<String> allMobileIfaces = Sets.newHashSet(sysDefaultMobileIfaces);
    allMobileIfaces.addAll(memoizedMobileIfaces);
    // The union always contains every stored name, so the sizes differ only when the system
    // reported a new name; for example, stored {rmnet0} plus system {rmnet0, rmnet1} gives 2
    // versus 1 and triggers a save, while an unchanged set skips the write.
    if (allMobileIfaces.size() != memoizedMobileIfaces.size()) {
      saveMobileInterfaces(allMobileIfaces);
    }
    return allMobileIfaces;
  }

  private Set<String> getStoredMobileInterfaces() {
    // A missing key yields an empty set, so on first use the union holds just the system names.
    return prefs.get().getStringSet("mobile_interfaces", ImmutableSet.of());
  }

  private void saveMobileInterfaces(Set<String> mobileInterfaces) {
    // apply() queues the write asynchronously and does not block the stats read.
    prefs.get().edit().putStringSet("mobile_interfaces", mobileInterfaces).apply();
  }

  private static String[] getSystemMobileInterfaces()
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // getMobileIfaces is a hidden static TrafficStats method, so it is made accessible and invoked
    // with a null receiver.
    final Method mobileIfacesMethod = TrafficStats.class.getDeclaredMethod("getMobileIfaces");
    mobileIfacesMethod.setAccessible(true);
    return (String[]) mobileIfacesMethod.invoke(null);
  }

  private static NetworkStats readNetworkStatsDetail()
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
          InvocationTargetException {
    // The internal factory's static javaReadNetworkStatsDetail is looked up by its exact parameter
    // list and invoked with the stats file, this process's UID, null and -1.
    final Class<?> factoryClazz = Class.forName("com.android.internal.net.NetworkStatsFactory");
    final Method readDetailMethod =
        factoryClazz.getDeclaredMethod(
            "javaReadNetworkStatsDetail",
            File.class,
            Integer.TYPE,
            String[].class,
            Integer.TYPE);
    return (NetworkStats)
        readDetailMethod.invoke(null, STATS_FILE, Process.myUid(), null, -1);
  }

  private static NetworkStats.Entry getTotalEntry(NetworkStats stats, int uid,
      HashSet<String> mobileInterfaces) throws IllegalAccessException, NoSuchMethodException,
          InvocationTargetException {
    // Looks up the hidden getTotal(Entry, HashSet, int, boolean) and calls it on the parsed stats
    // with a null entry, the interface set (null for ALL), the UID and false.
    final Method getTotalMethod = NetworkStats.class.getDeclaredMethod("getTotal",
            NetworkStats.Entry.class, HashSet.class, int.class, boolean.class);
    getTotalMethod.setAccessible(true);
    return (NetworkStats.Entry) getTotalMethod.invoke(stats, null, mobileInterfaces, uid, false);
  }

  /**
   * Captures the number of bytes received and sent, and the elapsedRealtime at capture.
   */
  public static class UsageSnapshot {
    /** Time of capture in elapsedRealtime() time. */
    public final long elapsedRealtime;
    /** Number of bytes received. */
    public final long rxBytes;
    /** Number of bytes sent. */
    public final long txBytes;
    /** Total number of bytes sent and received. */
    public final long totalBytes;

    /**
     * totalBytes is fixed at construction as rx plus tx; for example, 1500 received and 500 sent
     * give 2000.
     */
    UsageSnapshot(long elapsedRealtime, long rxBytes, long txBytes) {
      this.elapsedRealtime = elapsedRealtime;
      this.rxBytes = rxBytes;
      this.txBytes = txBytes;
      this.totalBytes = rxBytes + txBytes;
    }
  }

  /**
   * Returns null on API 28 and later, so callers must handle a missing snapshot.
   */
  public UsageSnapshot getUsageSnapshot(NetworkType networkType) {
    // Not supported from API 28 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return null;
    }
    try {
      NetworkStats stats = readNetworkStatsDetail();
      NetworkStats.Entry totalEntry =
          getTotalEntry(stats, Process.myUid(), getMobileInterfaceNames(networkType));
      return new UsageSnapshot(stats.getElapsedRealtime(), totalEntry.rxBytes, totalEntry.txBytes);
    } catch (NoSuchMethodException | InvocationTargetException
        | IllegalAccessException | ClassNotFoundException e) {
      // The checked reflection exceptions, including any thrown inside the invoked methods, are
      // rethrown unchecked to the caller.
      throw new RuntimeException(e);
    }
  }
}
