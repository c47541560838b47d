/*
 * Keeps a device "birthday" in shared preferences: the first time recorded, plus a "smart"
 * timestamp that may be reset during the first ten recordings. The low-priority run() calls
 * recordBirthday, the getters read the stored values with 0 as default, and clearBirthday removes
 * all three keys. A single instance is created lazily with double-checked locking on the class.
 */
package com.facebook.oxygen.appmanager.configuration.birthday;

import android.content.SharedPreferences;

import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.boot.BootListener;
import com.facebook.oxygen.common.init.LowPriorityInitializer;

public class BirthdayTracker implements BootListener, LowPriorityInitializer {
    private static final String TAG = "BirthdayTracker";

    private static final String KEY_CONFIG_BIRTHDAY = "app_manager/configuration/birthday";
    private static final String KEY_CONFIG_SMART_BIRTHDAY_COUNT = "app_manager/configuration/smart_birthday/counter";
    private static final String KEY_CONFIG_SMART_BIRTHDAY_TIMESTAMP = "app_manager/configuration/smart_birthday/timestamp";

    /**
     * Only calls made while the stored counter is 0 through 9 touch the smart timestamp. Once ten
     * calls have been recorded, it stays fixed until cleared.
     */
    private static final int SMART_BIRTHDAY_COUNTER_THRESHOLD = 10;

    /**
     * Volatile, so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile BirthdayTracker instance;
    private final Provider<Clock> clock;
    private final Provider<SharedPreferences> preferences;
    private InjectionContext injectionContext;

    public BirthdayTracker(InjectionContext injector) {
        injectionContext = new InjectionContext(0, injector);
        clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, injectionContext);
        preferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, injectionContext);
    }

    /**
     * Creates the instance under the class lock inside an entered injector scope. The scope is
     * exited and the pooled context released in finally blocks. If obtain returns null, nothing is
     * created and the current value, possibly null, is returned.
     */
    public static final BirthdayTracker getInstance(InjectionContext injectionContext, Object ignored) {
        if (instance == null) {
            synchronized (BirthdayTracker.class) {
                PooledInjectionContext injectorContext = PooledInjectionContext.obtain(instance, injectionContext);
                if (injectorContext != null) {
                    try {
                        InjectionContext injectorContextContainer = injectionContext.getScopedInjector();
                        InjectorRegistry.enterScope(injectorContextContainer);
                        try {
                            BirthdayTracker newInstance = new BirthdayTracker(injectorContextContainer);
                            instance = newInstance;
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        injectorContext.release();
                    }
                }
            }
        }
        return instance;
    }

    public void onBootComplete() {
        DebugLogger.debug(TAG, "onBootComplete()");
    }

    @Override
    public void run() {
        DebugLogger.debug(TAG, "onLowPriorityInit()");
        recordBirthday();
    }

    /** Records the first-seen birthday and updates the smart birthday timestamp. */
    public void recordBirthday() {
        // The first-seen birthday is written only while the key is absent, so later calls never
        // move it; apply writes asynchronously.
        if (!preferences.get().contains(KEY_CONFIG_BIRTHDAY)) {
            preferences.get().edit().putLong(KEY_CONFIG_BIRTHDAY, clock.get().now()).apply();
        }

        int smartBirthdayCounter = preferences.get().getInt(KEY_CONFIG_SMART_BIRTHDAY_COUNT, 0);
        if (smartBirthdayCounter < SMART_BIRTHDAY_COUNTER_THRESHOLD) {
            DebugLogger.debug(TAG, "Smart birth date counter: %d/%d", smartBirthdayCounter, SMART_BIRTHDAY_COUNTER_THRESHOLD);
            long timestamp = preferences.get().getLong(KEY_CONFIG_SMART_BIRTHDAY_TIMESTAMP, 0L);
            long currentTimestamp = clock.get().now();
            // A stored 0 means no smart timestamp yet, so the current time is used.
            if (timestamp == 0L) {
                timestamp = currentTimestamp;
            }
            // Restart from now when the stored timestamp is more than 30 days away.
            if (Math.abs(currentTimestamp - timestamp) > 2592000000L) {
                timestamp = currentTimestamp;
            }
            // For example, if the stored value is 1,000 and the current time is 1,000 + 31 days
            // (2,678,400,000 ms later), the gap exceeds 2,592,000,000, so the stored value becomes
            // the current time. Within 30 days, the stored value is kept. The counter increment
            // and the timestamp are saved in one edit.
            preferences.get().edit()
                    .putInt(KEY_CONFIG_SMART_BIRTHDAY_COUNT, ++smartBirthdayCounter)
                    .putLong(KEY_CONFIG_SMART_BIRTHDAY_TIMESTAMP, timestamp).apply();
        }
    }

    public long getBirthday() {
        // Returns 0 until recordBirthday has run at least once.
        return preferences.get().getLong(KEY_CONFIG_BIRTHDAY, 0);
    }

    public long getSmartBirthdayTimestamp() {
        return preferences.get().getLong(KEY_CONFIG_SMART_BIRTHDAY_TIMESTAMP, 0);
    }

    /** Clears the recorded birthday and smart birthday state. */
    public void clearBirthday() {
        // Uses commit, which writes synchronously, unlike the apply calls in recordBirthday. The
        // next recordBirthday then starts again with a new birthday and a counter of zero.
        preferences.get().edit()
                .remove(KEY_CONFIG_BIRTHDAY)
                .remove(KEY_CONFIG_SMART_BIRTHDAY_COUNT)
                .remove(KEY_CONFIG_SMART_BIRTHDAY_TIMESTAMP).commit();
    }
}
