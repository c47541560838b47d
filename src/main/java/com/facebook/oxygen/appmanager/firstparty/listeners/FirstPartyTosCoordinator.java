/*
 * Stops the update scheduler once first-party apps are known to be in use, reacting to
 * terms-of-service acceptance, to activity stops and to successful updates. ToS acceptance from
 * the STUBS or EARLY_TOS subsystems only sets a pending flag, which the next onStop consumes;
 * acceptance from any other subsystem stops scheduling at once. A successful update of a
 * first-party package also stops scheduling. Every stop path first requires the detector to report
 * a first-party package. The class is a lazily built process-wide singleton.
 */
package com.facebook.oxygen.appmanager.firstparty.listeners;

import android.app.Activity;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.detection.FirstPartyDetector;
import com.facebook.oxygen.appmanager.firstparty.tos.TosAcceptanceListener;
import com.facebook.oxygen.appmanager.firstparty.tos.TosSubsystem;
import com.facebook.oxygen.appmanager.scheduler.SchedulerManager;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.activity.listener.NoOpActivityListener;

import java.util.Set;

public class FirstPartyTosCoordinator extends NoOpActivityListener implements TosAcceptanceListener, UpdateInfoListener {
    private static volatile FirstPartyTosCoordinator instance;
    private final Provider<UpdateServiceClient> updateManager = InjectorRegistry.getLazy(BindingKeys.UPDATE_MANAGER_ID);
    private final Provider<SchedulerManager> schedulerManager;
    private final Provider<FirstPartyDetector> firstPartyDetector;
    private boolean pendingCheck;
    private InjectionContext injectionContext;

    /**
     * Double-checked creation: the unsynchronized null test skips the lock once the instance
     * exists, and the volatile field makes the published object visible to other threads. When
     * obtain returns null nothing is built and the current field value, possibly null, is
     * returned.
     */
    public static final FirstPartyTosCoordinator getInstance(InjectionContext injector, Object key) {
        if (instance == null) {
            synchronized (FirstPartyTosCoordinator.class) {
                PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, injector);
                if (pooledContext != null) {
                    try {
                        // The singleton is built against the application injector, not the
                        // caller's, and the scope and the pooled context are each released on both
                        // the success and the throwing path.
                        injector = injector.getApplicationInjector();
                        try {
                            InjectorRegistry.enterScope(injector);
                            instance = new FirstPartyTosCoordinator(injector);
                        } catch (Throwable th) {
                            InjectorRegistry.exitScope();
                            throw th;
                        }
                        InjectorRegistry.exitScope();
                    } catch (Throwable th2) {
                        pooledContext.release();
                        throw th2;
                    }
                    pooledContext.release();
                }
            }
        }
        return instance;
    }

    public FirstPartyTosCoordinator(InjectionContext injector) {
        this.schedulerManager = InjectorRegistry.getLazy(BindingKeys.SCHEDULER_MANAGER_ID, this.injectionContext);
        this.firstPartyDetector = InjectorRegistry.getLazy(BindingKeys.FIRST_PARTY_DETECTOR_ID, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injector);
    }

    @Override
    public void onStop(Activity activity) {
        // Only a stop that follows a stub or early ToS acceptance does anything; clearing the flag
        // afterwards makes the check run once per acceptance.
        if (this.pendingCheck) {
            stopSchedulingIfFirstParty();
            this.pendingCheck = false;
        }
    }

    @Override
    public void onTosAccepted(TosSubsystem tosSubsystem, String packageName) {
        // Stub and early ToS acceptance are handled on the next activity callback
        if (tosSubsystem == TosSubsystem.STUBS || tosSubsystem == TosSubsystem.EARLY_TOS) {
            this.pendingCheck = true;
        } else if (tosSubsystem != TosSubsystem.STUBS || !this.firstPartyDetector.get().isFirstPartyPackage(packageName)) {
            stopSchedulingIfFirstParty();
        }
    }

    private void stopSchedulingIfFirstParty() {
        // With no first-party package present, scheduling is left running.
        if (!this.firstPartyDetector.get().hasFirstPartyPackage()) {
            return;
        }
        this.schedulerManager.get().stopScheduling();
    }

    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> set) {
        // Other states, and successes for packages the detector does not treat as first-party, are
        // ignored.
        if (updateInfo.getState() == UpdateInfoContract.UpdateState.SUCCESS && this.firstPartyDetector.get().isFirstPartyPackage(updateInfo.getPackageName())) {
            if (!this.firstPartyDetector.get().hasFirstPartyPackage()) {
                return;
            }
            this.schedulerManager.get().stopScheduling();
        }
    }

    @Override
    public void onModuleChanged(UpdateInfo updateInfo, UpdateModuleInfo updateModuleInfo, Set<String> set) {
    }

    @Override
    public void onCreated(UpdateInfo updateInfo, UpdateInfoListener.CreationType creationType) {
    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {
    }
}
