/*
 * Buffers counter increments in memory, writes them to SQL storage in batches on a background
 * handler, and serves reads and restores straight from that storage. Every public operation first
 * checks the appmanager_counter_operations flag and does nothing, or returns an empty snapshot,
 * when it is off. Adds schedule at most one pending FlushTask, and flush swaps in a fresh multiset
 * and passes the old one to CountersSqlStorage.incrementAll.
 */
package com.facebook.preloads.platform.common.counters.store;

import android.os.Handler;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.counters.model.CountersSnapshot;
import com.facebook.preloads.platform.common.counters.names.CounterNames;
import com.facebook.preloads.platform.common.counters.db.CountersSqlStorage;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Multiset;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Accumulates counters in mAtomicMultiset and flushes them every {@link #FLUSH_DELAY}ms.
 */
public class CountersStore implements com.facebook.preloads.platform.common.counters.CountersStore {

    /**
     * Delay in milliseconds for postDelayed; adds arriving within this window after the first one
     * share a single storage write.
     */
    private static final int FLUSH_DELAY = 500;
    /**
     * True from the moment a FlushTask is posted until that task starts flushing, which keeps at
     * most one task pending.
     */
    private final AtomicBoolean mFlushScheduled = new AtomicBoolean(false);
    private final AtomicReference<ConcurrentHashMultiset<String>> mAtomicMultiset = new AtomicReference<>(
            ConcurrentHashMultiset.create());
    private final Provider<Handler> mHandler;
    private final Provider<CountersSqlStorage> mDataStore;
    private final Provider<FeatureFlags> mFeatureFlags;
    private final Provider<ErrorLogger> mErrorLogger;

    public static final CountersStore getInstance(InjectionContext unscopedApplicationContext) {
        return (CountersStore) InjectorRegistry.getInstance(CountersModule.CountersIds.countersStoreId, unscopedApplicationContext, (Object) null);
    }

	public CountersStore(InjectionContext delegate) {
		mHandler = InjectorRegistry.getProvider(BindingIds.BindingKeys.backgroundHandler, mInjectionContext);
		mDataStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.countersSqlStorage, mInjectionContext);
		mFeatureFlags = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, mInjectionContext);
		mErrorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, mInjectionContext);
		mInjectionContext = new InjectionContext(0, delegate);
    }

    static private volatile CountersStore INSTANCE;

    public static final CountersStore provide(InjectionContext unscopedApplicationContext, Object thisObj) {
        if (INSTANCE == null) {
            synchronized(CountersStore.class){
                PooledInjectionContext pooledUnscopedApplicationContext = PooledInjectionContext.obtain(INSTANCE, unscopedApplicationContext);
                if (pooledUnscopedApplicationContext!= null) {
                    try {
                        InjectionContext applicationInjector = unscopedApplicationContext.getApplicationInjector();
                        // The application injector is made current while the instance is constructed.
                        try {
                            InjectorRegistry.enterScope(applicationInjector);
                            INSTANCE = new CountersStore(applicationInjector);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledUnscopedApplicationContext.release();
                    }
                }
            }
        }
        return INSTANCE;
    }

    private InjectionContext mInjectionContext;

    private boolean isDisabled() {
        // The name must match the flag declared by CounterOperationsProvider, whose default is
        // off, so counting does nothing unless the flag is turned on.
        return !mFeatureFlags.get().isEnabled("appmanager_counter_operations");
    }

    @Override
    public void incrementCounter(String name) {
        addCounter(name, 1);
    }

    @Override
    public void incrementCounters(Multiset<String> set) {
        if (isDisabled()) {
            return;
        }

        // All names are checked before anything is added, so one invalid name drops the whole
        // batch and only that first bad name is logged.
        for (Multiset.Entry<String> name : set.entrySet()) {
            if (isInvalidName(name.getElement())) {
                return;
            }
        }

        ConcurrentHashMultiset<String> multiset = mAtomicMultiset.get();
        if (multiset != null) {
            // Adds each element with its full count; for example {/a x2, /b x1} adds 2 to /a and 1
            // to /b.
            multiset.addAll(set);
            scheduleFlush();
        }
    }

    @Override
    public void addCounter(String name, int delta) {
        if (isDisabled()) {
            return;
        }
        if (isInvalidName(name)) {
            return;
        }

        //noinspection ConstantConditions
        ConcurrentHashMultiset<String> multiset = mAtomicMultiset.get();
        if (multiset != null) {
            // A delta of 0 changes nothing but still schedules a flush; Guava's multiset throws
            // IllegalArgumentException for a negative delta.
            multiset.add(name, delta);
            scheduleFlush();
        }
    }

    /* package */ void flush() {
        // Cleared before the swap so an add landing during the flush posts a new task instead of
        // waiting in the fresh multiset with no flush pending.
        mFlushScheduled.set(false);

        ConcurrentHashMultiset<String> newMultiset = ConcurrentHashMultiset.create();
        // Later adds go to the new buffer, while the old one, holding the counts gathered since
        // the last flush, goes to storage.
        ConcurrentHashMultiset<String> oldMultiset = mAtomicMultiset.getAndSet(newMultiset);

        mDataStore.get().incrementAll(oldMultiset);
    }

    @Override
    public CountersSnapshot getCounters() {
        if (isDisabled()) {
            return CountersSnapshot.of(ImmutableSortedMap.of());
        }
        return mDataStore.get().getCounters();
    }

    @Override
    public void restoreCounters(CountersSnapshot snapshot) {
        if (isDisabled()) {
            return;
        }
        mDataStore.get().restoreCounters(snapshot);
    }

    private boolean isInvalidName(String name) {
        if (!CounterNames.isValid(name)) {
            // Soft-logged instead of thrown; a null name also fails and appears as 'null' in the
            // message.
            mErrorLogger.get().logSoft(
                    "CountersRepository",
                    "Invalid counter name '" + name + "'");
            return true;
        }
        return false;
    }

    private void scheduleFlush() {
        // Only the caller that flips the flag from false to true posts a task; others rely on the
        // one already pending.
        if (mFlushScheduled.compareAndSet(false, true)) {
            mHandler.get().postDelayed(new FlushTask(this), FLUSH_DELAY);
        }
    }
}
