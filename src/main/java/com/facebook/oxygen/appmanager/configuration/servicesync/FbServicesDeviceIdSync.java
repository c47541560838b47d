/*
 * Copies the AppManager device id into the FbServices configuration provider each time the
 * periodic task runs. One shared instance is created lazily under a class lock using the
 * application injector, and its providers are scoped to a child context. Each sync opens an
 * unstable provider client, writes the id into the deviceId setting and releases the client
 * however the attempt ends.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.DeadObjectException;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.configuration.ConfigurationContract;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

/**
 * Pushes the AppManager device id to FbServices.
 */
public class FbServicesDeviceIdSync implements PeriodicWorkTask {

    /**
     * volatile lets the unlocked null check in get see an instance fully built by another thread.
     */
    private static volatile FbServicesDeviceIdSync instance;

    public static final FbServicesDeviceIdSync get(InjectionContext injectionContext, Object injectableSource) {
        // Double-checked: this check skips locking once the instance exists, while the lock below
        // serializes creation.
        if (instance == null) {
            synchronized (FbServicesDeviceIdSync.class) {

                PooledInjectionContext p = PooledInjectionContext.obtain(instance, injectionContext);
                // When obtain returns null no instance is built, and get returns the current field
                // value, which may still be null.
                if (p != null) {
                    try {
                        // The instance is built against the application injector rather than the
                        // caller's context, so a single instance serves the whole app.
                        InjectionContext p1 = injectionContext.getApplicationInjector();

                        try {
                            InjectorRegistry.enterScope(p1);
                            instance = new FbServicesDeviceIdSync(p1);
                        } finally {
                            InjectorRegistry.exitScope();
                        }

                    } finally {
                        p.release();
                    }
                }

            }
        }
        return instance;
    }

    private final Provider<ContentResolver> contentResolver;
    private final Provider<ErrorLogger> errorReporter;
    private final Provider<String> deviceIdProvider;

    private InjectionContext mInjectionContext;

    public FbServicesDeviceIdSync(InjectionContext injectionContext) {
        // Assigned first because each lookup below is scoped to this child context.
        this.mInjectionContext = new InjectionContext(0, injectionContext);
        this.contentResolver = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, mInjectionContext);
        this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, mInjectionContext);
        this.deviceIdProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.DEVICE_ID, mInjectionContext);
    }

    @Override
    public void run() {
        syncDeviceId();
    }

    void syncDeviceId() {
        ContentProviderClient contentProvider = null;
        try {
            contentProvider = contentResolver.get().acquireUnstableContentProviderClient(
                    ConfigurationContract.contentUri);
            // Null means no provider answers the URI, so nothing is written.
            if (contentProvider == null) {
                // FbServices is not present on the device.
                return;
            }
            ContentValues values = new ContentValues();
            values.put(ConfigurationContract.SettingKeys.deviceId, deviceIdProvider.get());
            contentProvider.update(ConfigurationContract.contentUri, values, null, null);
        } catch (DeadObjectException doe) {
            // A dead provider process is only written to the debug log, not reported as an error.
            DebugLogger.error(getName(), "hit doe while syncing deviceId", doe);
        } catch (Throwable t) {
            // Any other failure inside the try, including runtime errors, is caught and reported
            // under a fixed tag, so it does not escape run.
            errorReporter.get().logError("FBSERVICES_DEVICE_ID_SYNC_FAILED", t);
        } finally {
            if (contentProvider != null) {
                contentProvider.release();
            }
        }
    }

    @Override
    public String getName() {
        return "FbServicesDeviceIdSync";
    }
}
