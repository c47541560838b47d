/*
 * Keeps a checkbox in step with whether the update store holds a flagged "fake_install" update in
 * the INSTALLING state, and creates or fails that update on click. A click first toggles the box,
 * then loads the current fake update on the background executor, and FakeStateSetCallback applies
 * the new state from that fresh result. The checked state is never stored. It comes from queries
 * that run on attach and again whenever the listener sees a flagged update. The listener is added
 * on attach and removed on the context's ON_DESTROY. The context must therefore be both an
 * AuditedPreferenceActivity and a LifecycleOwner.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.content.Context;
import android.preference.CheckBoxPreference;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.common.time.Clock;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.activity.AuditedPreferenceActivity;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Iterator;
import java.util.Set;

/**
 * Preference that creates a fake update in the "installing" state, or fails and removes it.
 */
public class FakeInstallingUpdatePreference extends CheckBoxPreference {
    /**
     * The store that is scanned for the fake update, and also where the update is created and
     * removed.
     */
    private final Provider<UpdateInfoStore> updateStore =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_INFO_STORE_ID);
    final Provider<UpdateServiceClient> updateManager =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_MANAGER_ID);
    /**
     * There is one listener instance, so removeListener gets the same object that addListener got.
     */
    final FakeInstallingUpdatePreference.FakeUpdateListener listener =
            new FakeInstallingUpdatePreference.FakeUpdateListener();
    /**
     * These providers use getContext() in field initializers, which run after super(context), so
     * the context is already set.
     */
    private Provider<Clock> clock =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.CLOCK_ID, getContext());
    private Provider<FluentCallbacks> callbackDispatcher =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, getContext());
    private Provider<ListeningExecutorService> listeningExecutor =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, getContext());

    public FakeInstallingUpdatePreference(final Context context) {
        super(context);

        setTitle("Fake Installing Update");
        setSummary("Manages a fake update in \"installing\" state.");
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        registerFakeUpdateListeners();
    }

    /**
     * Returning false means nothing is written to SharedPreferences. setChecked still updates the
     * on-screen state.
     */
    @Override
    protected boolean persistBoolean(boolean value) {
        // The checked state is never persisted.
        return false;
    }

    @Override
    protected void onClick() {
        super.onClick();

        // super.onClick has already toggled the box, so this is the state the user asked for.
        final boolean enabled = isChecked();

        // The store is scanned again at click time, so the decision uses current data rather than
        // the last query.
        callbackDispatcher.get()
                .createBuilder(loadFakeUpdateFuture())
                .withName("SET_STATE")
                .withOwner((AuditedPreferenceActivity) getContext())
                .build()
                .asMutation()
                .addCallback(new FakeStateSetCallback(this, enabled));
    }

    private void queryFakeState() {
        // The result only sets the checked state. Nothing in the store changes.
        callbackDispatcher.get()
                .createBuilder(loadFakeUpdateFuture())
                .withName("GET_STATE")
                .withOwner((AuditedPreferenceActivity) getContext())
                .build()
                .asQuery()
                .addCallback(new FakeStateQueryCallback(this));
    }

    /**
     * Iterates through all updates and finds the first one that is marked as fake install and
     * is in the installing state.
     */
    final Optional<UpdateInfo> findFakeUpdate() {

        // The search takes the first match in getAll order. A missing flag counts as false, and a
        // flagged update in any other state is not found.
        UpdateInfo fakeUpdate = null;
        Iterator<UpdateInfo> updates = updateStore.get().getAll().iterator();
        while (updates.hasNext()) {
            UpdateInfo update = updates.next();
            if (update.getSnapshot().getBoolean("fake_install", false) &&
                    (update.getState() == UpdateInfoContract.UpdateState.INSTALLING)) {
                fakeUpdate = update;
                break;
            }
        }

        return Optional.fromNullable(fakeUpdate);
    }

    /**
     * Returns a future to calculate the fake state
     */
    private ListenableFuture<Optional<UpdateInfo>> loadFakeUpdateFuture() {
        return listeningExecutor.get().submit(new FakeUpdateLoader(this));
    }

    /**
     * Changes the fake update state.
     */
    final void applyFakeState(Optional<UpdateInfo> fakeUpdate, boolean fake) {
        // Both branches are idempotent: asking for a fake when one exists does nothing, and
        // clearing when none exists does nothing.
        if (fake) {
            // See if we already have a fake one.
            if (fakeUpdate.isPresent()) {
                return;
            }

            // Create an "Installing" update.
            UpdateInfo.UpdateInfoSnapshot snapshot = UpdateInfo.newBuilder()
                    .withCreatedTs(clock.get().now())
                    .withState(UpdateInfoContract.UpdateState.INSTALLING, clock.get().now())
                    .withFlow(UpdateInfoContract.Flow.UPDATE)
                    .withPolicy(UpdateInfoContract.Policy.AUTO_APPROVAL)
                    .putBoolean("fake_install", true)
                    .build();

            // The record uses a fixed package name and number, with empty lists and sets, so only
            // the flag in its snapshot marks it.
            updateStore.get()
                    .createInfo("com.facebook.fake", 123, ImmutableList.of(), ImmutableSet.of(),
                            snapshot);
        } else {
            // Fail the fake update, then remove it.
            if (fakeUpdate.isPresent()) {
                // The FAILED state is committed before the record is removed from the store.
                fakeUpdate.get()
                        .newEditor()
                        .setStateAndTs(UpdateInfoContract.UpdateState.FAILED, clock.get().now())
                        .commit();

                updateStore.get().remove(fakeUpdate.get().getUpdateId());
            }
        }
    }

    private void registerFakeUpdateListeners() {
        // Listen to fake updates.
        queryFakeState();
        // The cast below throws ClassCastException if the context is not a LifecycleOwner.
        updateManager.get().addListener(listener);
        ((LifecycleOwner) getContext()).getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            void stopTracking() {
                updateManager.get().removeListener(listener);
            }
        });
    }

    /**
     * Listens for updates to see if we need to update the checked state of this preference.
     */
    class FakeUpdateListener implements UpdateInfoListener {
        private FakeUpdateListener() {
        }

        @Override
        public void onCreated(UpdateInfo updateInfo, UpdateInfoListener.CreationType creationType) {
            handleUpdate(updateInfo);
        }

        @Override
        public void onChanged(UpdateInfo updateInfo, Set<String> set) {
            handleUpdate(updateInfo);
        }

        @Override
        public void onModuleChanged(UpdateInfo updateInfo, UpdateModuleInfo moduleInfo, Set<String> set) {
            handleUpdate(updateInfo);
        }

        @Override
        public void onDeleted(UpdateInfo updateInfo) {
            handleUpdate(updateInfo);
        }

        /**
         * Every event for a flagged update, deletion included, reruns the full store query. Events
         * for other updates are ignored.
         */
        private void handleUpdate(final UpdateInfo info) {
            // Is this our fake update?
            if (info.getSnapshot().getBoolean("fake_install", false)) {
                queryFakeState();
            }
        }
    }

}
