/*
 * Tags outgoing network traffic by attribution category and later reads back per-category byte
 * usage from the platform's network statistics. The onStart and onEnd callbacks set and clear the
 * calling thread's traffic tag, and resolveTag maps any tag that is not registered to the fallback
 * tag 1. queryBucketsByCategory runs one stats query per category and network type. It uses
 * NetworkStatsQuery, which falls back to reflection for mobile data below API P. queryUsage then
 * sums those buckets into byte totals and adjusts the synthetic not-categorized entry.
 * ensureInitialized lazily builds the registered-tag set, records the first reporting time and
 * validates categories; getCategories and resolveTag both trigger it.
 */
package com.facebook.preloads.platform.support.http.attribution.dump;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.flags.FeatureFlags;
import com.facebook.preloads.platform.support.http.attribution.AttributionCategory;
import com.facebook.preloads.platform.support.http.listener.TrafficTagListener;
import com.facebook.preloads.platform.support.http.request.RequestContext;
import com.google.common.base.MoreObjects;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facilitates categorization of network traffic usage of AppManager.
 *
 * This manager serves couple of purposes:
 *
 * <ol>
 *   <li>Registers all known attribution categories
 *   <li>Allocates special synthetic "fallback" category
 *   <li>Allocates special "not categorized" category that maintains traffic not attributed to any
 *       category.
 *   <li>Queries network usage summary per category
 * </ol>
 *
 * This class communicates traffic tagging updates to the platform.
 */
public class DataAttributionManager implements TrafficTagListener {

  /** The category holds traffic not attributed to any other category. */
  private static final AttributionCategory NOT_CATEGORIZED_CATEGORY =
      new GenericCategory(2, "not_categorized");

  /** Categories for system traffic. */
  private final ImmutableList<AttributionCategory> SYSTEM_CATEGORIES;

  /**
   * Synthetic categories with fixed ids 1 (fallback), 2 (not categorized) and 0 (summary);
   * getCategories appends them after the injected and system categories.
   */
  private final ImmutableList<AttributionCategory> sFallbacks;

  /** Base implementation of {@link AttributionCategory} */
  private static class BaseCategory implements AttributionCategory {

    private final int id;
    private final String name;

    private BaseCategory(int id, String name) {
      this.id = id;
      this.name = name;
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  /**
   * Plain category used for the synthetic fallback, not-categorized and summary entries.
   */
  static final class GenericCategory extends BaseCategory {
    private GenericCategory(int id, String name) {
      super(id, name);
    }
  }

  /** Categories with system-defined traffic tags. */
  static final class SystemCategory extends BaseCategory {
    private SystemCategory(int id, String name) {
      super(id, name);
    }
  }

  /**
   * Volatile so the unsynchronized null check in getInstance sees a fully constructed instance
   * published by another thread.
   */
  private static volatile DataAttributionManager sInstance = null;

  /**
   * Injected category set; only the ids of these categories end up in registeredTags, so system
   * and synthetic tags are not registered unless injected too.
   */
  private final Set<AttributionCategory> categories;

  /** Tags of the registered categories, computed once on first use. */
  private volatile ImmutableSet<Integer> registeredTags;

  /**
   * Dependencies are held as providers and resolved with get() at each use, not in the
   * constructor.
   */
  private final Provider<ErrorLogger> errorReporter;

  private final Provider<Context> context;
  private final Provider<SharedPreferences> preferences;
  private final Provider<Clock> clock;

  private InjectionContext scope;

  /**
   * Double-checked creation: the instance is built inside the class lock under the entered
   * injector scope, and the scope is exited and the pooled context released in finally blocks even
   * if construction throws. If obtain returns null, nothing is built and null is returned.
   */
  @SuppressWarnings("unused")
  public static final DataAttributionManager getInstance(
    InjectionContext injectionContext,
      Object arg1) {
    if (sInstance == null) {
      synchronized (DataAttributionManager.class) {
        PooledInjectionContext pooledInjector = PooledInjectionContext.obtain(sInstance, injectionContext);
        if (pooledInjector != null) {
          try {
            InjectionContext injector = injectionContext.getScopedInjector();
            try {
              InjectorRegistry.enterScope(injector);
              sInstance = new DataAttributionManager(injector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjector.release();
          }
        }
      }
    }
    return sInstance;
  }

  /**
   * Only looks up providers and builds the fixed category lists; tag registration and validation
   * are deferred to ensureInitialized.
   */
  public DataAttributionManager(InjectionContext injectionContext) {
    this.scope = new InjectionContext(0, injectionContext);
    categories =
      InjectorRegistry.<AttributionCategory>getSet(BindingIds.BindingKeys.CATEGORIES, this.scope);
    
    errorReporter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
    
    context =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this.scope);
    
    preferences =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.scope);
    
    clock =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, this.scope);
    sFallbacks =
      ImmutableList.<AttributionCategory>of(
          new GenericCategory(1, "fallback"),
          NOT_CATEGORIZED_CATEGORY,
          new GenericCategory(0, "summary"));
    SYSTEM_CATEGORIES =
      ImmutableList.of(
          new SystemCategory(-255, "system_download"),
          new SystemCategory(-254, "system_media"),
          new SystemCategory(-253, "system_backup"),
          new SystemCategory(-252, "system_restore"),
          new SystemCategory(-251, "system_dhcp"),
          new SystemCategory(-250, "system_ntp"),
          new SystemCategory(-249, "system_probe"),
          new SystemCategory(-248, "system_neighbor"),
          new SystemCategory(-247, "system_gps"),
          new SystemCategory(-246, "system_pac"));
  }

  /**
   * Iteration order is injected categories, then the ten system categories with ids -255 to -246,
   * then fallback, not_categorized and summary.
   */
  public Iterable<AttributionCategory> getCategories() {
    ensureInitialized();
    return Iterables.concat(categories, SYSTEM_CATEGORIES, sFallbacks);
  }

  @Override
  public void onStart(RequestContext requestContext) {
    // The tag applies per thread, so sockets opened on this thread until onEnd are counted under
    // the resolved tag; onStart and onEnd must run on the same thread.
    TrafficStats.setThreadStatsTag(resolveTag(requestContext.attributionTag));
  }

  @Override
  public void onEnd(RequestContext requestContext) {
    // Clears the tag so later traffic on this reused thread is not attributed to the finished
    // request.
    TrafficStats.clearThreadStatsTag();
  }

  /**
   * Queries summary of network usage of the app, including breakdown per category for values and
   * timestamps of window of available info.
   *
   * @return {@code null} when no stats are available.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public UsageSummary queryUsage(Long startTime, Long endTime) {
    // Returns null when no query produced buckets, including below API N, where
    // queryBucketsByCategory returns an empty map.
    ImmutableMap<AttributionEntry, Iterator<NetworkStats.Bucket>> entries =
        queryBucketsByCategory(startTime, endTime);
    if (entries.isEmpty()) {
      // empty stats
      return null;
    }
    Map<AttributionEntry, Long> bytesByCategory = new HashMap<>();
    // Each iterator in entries holds at least one bucket, because queryStats drops empty results,
    // so both bounds are replaced by real timestamps.
    long minTimestamp = Long.MAX_VALUE, maxTimestamp = Long.MIN_VALUE;
    for (Map.Entry<AttributionEntry, Iterator<NetworkStats.Bucket>> entry :
        entries.entrySet()) {
      AttributionEntry attributionEntry = entry.getKey();
      Iterator<NetworkStats.Bucket> bucketIterator = entry.getValue();
      long categoryBytes = 0;
      // All iterators share one Bucket object, so its values are read here before next()
      // overwrites them.
      while (bucketIterator.hasNext()) {
        NetworkStats.Bucket bucket = bucketIterator.next();
        // Negative counters are clamped to 0 so they never lower the total; for example rx 500 and
        // tx -1 add 500.
        categoryBytes +=
            Math.max(bucket.getRxBytes(), 0L) + Math.max(bucket.getTxBytes(), 0L);
        minTimestamp = Math.min(bucket.getStartTimeStamp(), minTimestamp);
        maxTimestamp = Math.max(bucket.getEndTimeStamp(), maxTimestamp);
      }
      bytesByCategory.put(attributionEntry, categoryBytes);
    }
    // Iterates over a copy of the keys because the loop body puts and removes not-categorized
    // entries in the same map.
    for (AttributionEntry attributionEntry :
        ImmutableList.copyOf(bytesByCategory.keySet())) {
      // Skips a key whose entry was removed earlier in this loop.
      if (bytesByCategory.get(attributionEntry) == null) {
        continue;
      }
      // The not-categorized key pairs that category with the current entry's second field, so
      // adjustments stay within one network type. For example, visiting summary with 1000 bytes
      // and then another category with 300 moves a missing not-categorized value from 0 to 1000
      // and then to 700.
      AttributionEntry notCategorizedKey =
          new AttributionEntry(NOT_CATEGORIZED_CATEGORY, attributionEntry.count);
      long notCategorizedBytes =
          MoreObjects.firstNonNull(bytesByCategory.get(notCategorizedKey), 0L);
      // The summary category (tag 0) adds to the not-categorized bytes, every other one subtracts.
      notCategorizedBytes =
          attributionEntry.category.getId() == 0
              ? notCategorizedBytes + bytesByCategory.get(attributionEntry)
              : notCategorizedBytes - bytesByCategory.get(attributionEntry);
      if (notCategorizedBytes == 0) {
        // Nothing is left unattributed, so the not-categorized entry is dropped.
        bytesByCategory.remove(notCategorizedKey);
      } else {
        bytesByCategory.put(notCategorizedKey, notCategorizedBytes);
      }
    }
    return UsageSummary.create(ImmutableMap.copyOf(bytesByCategory), minTimestamp, maxTimestamp);
  }

  /**
   * Queries the network stats buckets of this app for every category on wifi and mobile networks.
   */
  public ImmutableMap<AttributionEntry, Iterator<NetworkStats.Bucket>>
      queryBucketsByCategory(Long start, Long end) {
    // Returning an empty map makes queryUsage report null rather than fail on older platforms.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      // NetworkStatsQuery doesn't support API < 24
      return ImmutableMap.of();
    }
    NetworkStatsManager networkStatsManager =
        (NetworkStatsManager) context.get().getSystemService(Context.NETWORK_STATS_SERVICE);
    if (networkStatsManager == null) {
      errorReporter.get().logWarning(
          "DataAttributionManager_network_stats_manager_is_null",
          "NetworkStatsManager is unexpectedly null");
      return ImmutableMap.of();
    }
    NetworkStatsQuery networkStatsQuery =
        new NetworkStatsQuery(networkStatsManager, context.get(), errorReporter.get());

    // A null bound widens the window to the full long range.
    Long startTime = MoreObjects.firstNonNull(start, Long.MIN_VALUE);
    Long endTime = MoreObjects.firstNonNull(end, Long.MAX_VALUE);
    int uid = Process.myUid();
    ImmutableMap.Builder<AttributionEntry, Iterator<NetworkStats.Bucket>> builder = ImmutableMap.builder();
    // A single Bucket is reused by every BucketIterator in the result, so callers must consume
    // each bucket before advancing any iterator.
    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
    int[] allowedNetworkTypes = new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
    // Runs two queries per category, one for wifi and one for mobile, each filtered by this app's
    // uid and the category id as the tag.
    for (AttributionCategory category : getCategories()) {
      for (int networkType : allowedNetworkTypes) {
        NetworkStats stats =
            networkStatsQuery.queryStats(networkType, startTime, endTime, uid, category.getId());
        // A null result means the query failed or had no buckets, so that category and network
        // pair is left out of the map.
        if (stats != null) {
          AttributionEntry entry = new AttributionEntry(category, networkType);
          builder.put(entry, new BucketIterator(stats, bucket));
        }
      }
    }
    return builder.build();
  }

  /**
   * Lazily pulls buckets into the shared Bucket and closes the NetworkStats once exhausted; the
   * stats stay open until the iterator reaches its end.
   */
  @TargetApi(Build.VERSION_CODES.N)
  private static final class BucketIterator
      extends AbstractIterator<NetworkStats.Bucket> {
    private final NetworkStats stats;
    private final NetworkStats.Bucket bucket;

    BucketIterator(NetworkStats stats, NetworkStats.Bucket bucket) {
      this.stats = stats;
      this.bucket = bucket;
    }

    @Override
    protected NetworkStats.Bucket computeNext() {
      if (stats.getNextBucket(bucket)) {
        return bucket;
      }
      stats.close();
      return endOfData();
    }
  }

  /**
   * Holds reflection handles and a failure counter for a single queryBucketsByCategory call, since
   * a new instance is created each time.
   */
  @TargetApi(Build.VERSION_CODES.N)
  private static final class NetworkStatsQuery {
    private final NetworkStatsManager statsManager;
    private final Context context;
    private final ErrorLogger errorReporter;
    /**
     * Reflection lookups are cached in these fields so repeated queries in one pass resolve each
     * class, constructor, method and field only once.
     */
    private Class<?> templateClass;
    private Constructor<?> constructor;
    private Object template;
    private Class<?> statsClass;
    private Method historyMethod;
    private Integer flags;
    /**
     * Counts reflective failures; queryStatsReflectively stops trying once this exceeds 3, that is
     * after four failures.
     */
    private int failureCount = 0;

    private NetworkStatsQuery(
        NetworkStatsManager statsManager, Context context, ErrorLogger errorReporter) {
      this.statsManager = statsManager;
      this.context = context;
      this.errorReporter = errorReporter;
    }

    @SuppressLint("CatchGeneralException")
    public NetworkStats queryStats(
        int networkType, long startTime, long endTime, int uid, int tag) {
      NetworkStats networkStats = null;
      // Mobile queries below API P go through the reflective path, and every other case uses the
      // public queryDetailsForUidTag call.
      if (networkType == ConnectivityManager.TYPE_MOBILE
          && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
        networkStats = queryStatsReflectively(startTime, endTime, uid, tag);
      } else {
        try {
          networkStats =
              statsManager.queryDetailsForUidTag(
                  networkType, /*subscriberId*/null, startTime, endTime, uid, tag);
        } catch (RuntimeException e) {
          errorReporter.logError(
              "DataAttributionManager_internal_network_stats_manager_failure", e);
        }
      }
      // Both paths return null on failure; a RuntimeException from the public API is logged, not
      // rethrown.
      if (networkStats == null) {
        return null;
      }
      // An empty result is closed here and reported as null so callers never hold an open
      // NetworkStats with no data.
      if (!networkStats.hasNextBucket()) {
        networkStats.close();
        return null;
      }
      return networkStats;
    }

    @SuppressLint({"PrivateApi", "CatchGeneralException"})
    private NetworkStats queryStatsReflectively(long startTime, long endTime, int uid, int tag) {
      // Once the counter passes 3, the method returns null without attempting reflection.
      if (failureCount > 3) {
        return null;
      }
      try {
        if (templateClass == null) {
          templateClass = Class.forName("android.net.NetworkTemplate");
        }
        if (template == null) {
          template = templateClass.getMethod("buildTemplateMobileWildcard").invoke(null);
        }
        if (statsClass == null) {
          statsClass = Class.forName("android.app.usage.NetworkStats");
        }

        NetworkStats networkStats;
        // API O_MR1 uses the constructor that takes a flags int; other versions use the one
        // without it. Only one of the two fills the shared constructor cache on a given device.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
          networkStats = createStatsWithFlags(startTime, endTime);
        } else {
          networkStats = createStatsFromConstructor(startTime, endTime);
        }

        // If starting enumeration fails, the already created stats object is closed before the
        // exception reaches the outer handler.
        try {
          if (historyMethod == null) {
            historyMethod =
                statsClass.getDeclaredMethod("startHistoryEnumeration", int.class, int.class);
          }
          if (!historyMethod.isAccessible()) {
            historyMethod.setAccessible(true);
          }
          historyMethod.invoke(networkStats, uid, tag);
        } catch (Exception e) {
          networkStats.close();
          throw e;
        }
        return networkStats;
      } catch (@SuppressWarnings("WeakerAccess")
          Exception e) {
        // Each failure increments the counter and is logged, then null is returned.
        failureCount += 1;
        errorReporter.logError("DataAttributionManager_fallback_reflection_error", e);
      }
      return null;
    }

    private NetworkStats createStatsFromConstructor(final long startTime, final long endTime)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
      // The cached constructor is shared with createStatsWithFlags; this is consistent because the
      // SDK check in queryStatsReflectively picks the same method every time.
      if (constructor == null) {
        constructor =
            statsClass.getDeclaredConstructor(
                Context.class, templateClass, long.class, long.class);
      }
      if (!constructor.isAccessible()) {
        constructor.setAccessible(true);
      }
      return (NetworkStats) constructor.newInstance(context, template, startTime, endTime);
    }

    private NetworkStats createStatsWithFlags(final long startTime, final long endTime)
        throws IllegalAccessException, InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
      if (constructor == null) {
        constructor =
            statsClass.getDeclaredConstructor(
                Context.class, templateClass, int.class, long.class, long.class);
      }
      if (!constructor.isAccessible()) {
        constructor.setAccessible(true);
      }
      // The manager's private mFlags value is read once and reused for later constructions.
      if (flags == null) {
        Field flagsField = statsManager.getClass().getDeclaredField("mFlags");
        if (!flagsField.isAccessible()) {
          flagsField.setAccessible(true);
        }
        flags = flagsField.getInt(statsManager);
      }
      return (NetworkStats) constructor.newInstance(context, template, flags, startTime, endTime);
    }
  }

  /**
   * Double-checked lazy initialization: the volatile registeredTags lets later calls return
   * without locking.
   */
  private void ensureInitialized() {
    if (registeredTags != null) {
      return;
    }
    synchronized (this) {
      if (registeredTags != null) {
        return;
      }
      ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
      for (AttributionCategory category : categories) {
        builder.add(category.getId());
      }
      // Assigned before validateCategories, whose getCategories call re-enters this method and
      // must return at the first check instead of recursing.
      registeredTags = builder.build();
      // Records the current clock time under this key only when no value exists yet, so the first
      // stored time is kept.
      if (!preferences.get()
          .contains("/appmanager/data_attribution/last_reporting_time")) {
        preferences
            .get()
            .edit()
            .putLong("/appmanager/data_attribution/last_reporting_time", clock.get().now())
            .apply();
      }
      validateCategories();
    }
  }

  /**
   * Runs only while the feature flag is on, and reports every problem through logSoft without
   * throwing.
   */
  private void validateCategories() {
    if (!isReportingEnabled()) {
      return;
    }
    Multimap<Integer, AttributionCategory> tags = LinkedListMultimap.create();
    Multimap<String, AttributionCategory> realNames = LinkedListMultimap.create();
    for (AttributionCategory category : getCategories()) {
      int tag = category.getId();
      tags.put(tag, category);
      realNames.put(category.getName(), category);

      // The tag check never applies to BaseCategory subclasses, so the negative system ids are
      // exempt; only other category types with negative ids are reported.
      if (!isTagInRange(tag) && !(category instanceof BaseCategory)) {
        errorReporter.get().logSoft(
            "DataAttributionManager_invalid_tag",
            "DataAttributionCategory defining tag with value '"
                + tag
                + "' which is outside of allowed range [0.."
                + Integer.MAX_VALUE
                + "]."
                + " Name of category is "
                + category.getClass().getName());
      }
    }

    checkDuplicates(tags, "tag");
    checkDuplicates(realNames, "reportingName");
  }

  /**
   * Logs once for each key shared by more than one category and lists their class names in
   * insertion order, as LinkedListMultimap keeps it.
   */
  private <T> void checkDuplicates(Multimap<T, AttributionCategory> multimap, String type) {
    for (Map.Entry<T, Collection<AttributionCategory>> entry : multimap.asMap().entrySet()) {
      if (entry.getValue().size() > 1) {
        T key = entry.getKey();
        List<String> list = new ArrayList<>();
        for (AttributionCategory category : entry.getValue()) {
          list.add(category.getClass().getName());
        }
        errorReporter.get().logSoft(
            "DataAttributionManager_duplicate_definition",
            "Different DataAttributionCategories defining same "
                + type
                + " '"
                + key
                + "'. Their names:"
                + list);
      }
    }
  }

  /** Returns registered (or default fallback) tag */
  private int resolveTag(int attributionTag) {
    // make sure class is initialized.
    ensureInitialized();
    // Registered ids pass through unchanged; for example, an unregistered 42 is logged when
    // reporting is enabled and becomes 1.
    if (registeredTags.contains(attributionTag)) {
      return attributionTag;
    }
    if (isReportingEnabled()) {
      errorReporter.get().logSoft(
          "DataAttributionManager_not_registered_tag",
          "Unregistered data attribution category tag '" + attributionTag + "'."
          + " Note in order to have your category reported in analytics events you should have"
          + " your category registered.");
    }
    // tag of the fallback category
    return 1;
  }

  /**
   * Gates all validation and unregistered-tag logging on a global feature flag.
   */
  private boolean isReportingEnabled() {
    return FeatureFlags.isEnabled();
  }

  /**
   * The upper bound always holds for an int, so this is effectively a non-negative check.
   */
  private boolean isTagInRange(int tag) {
    return tag >= 0 && tag <= Integer.MAX_VALUE;
  }
}
