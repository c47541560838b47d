/*
 * Decides which network an update may download over and reports that choice as a broadcast to
 * UpdateNotificationActionBroadcastReceiver. onCreate reads the package name and update id from
 * the intent. On an unmetered network it reports the choice right away and finishes. On a metered
 * network it loads the update info on a background executor and hands the result on the UI thread
 * to NetworkSelectionFutureCallback. showNetworkDialog builds the selection dialog, and the dialog
 * answers through the ActionListener methods, each of which finishes the activity.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.ui.dialog.DialogModule;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDialogFactory;
import com.facebook.oxygen.appmanager.ui.landing.callbacks.ActionListener;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.callback.CallbacksModule;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.activity.ActivityListenerModule;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Optional;

/**
 * Lets the user choose the network for an update. If the active network is metered it
 * fetches the update info to show the network selection dialog, otherwise it reports the
 * selection right away without allowing metered downloads.
 */
public class NetworkSelectionActivity extends AuditedFragment implements ActionListener {

    /**
     * Child injection context created in onCreate; every service lookup in this class goes through
     * it, so no lookup can run before onCreate.
     */
    InjectionContext injector;

    private String packageName;
    long updateId;
    private FlowParams requestConfig;

    private static final void initInjector(Context context, NetworkSelectionActivity activity) {
        injectMembers(ServiceLocator.get(context), activity);
    }

    public static final void injectMembers(InjectionContext parentInjector, NetworkSelectionActivity activity) {
        activity.injector = new InjectionContext(6, parentInjector);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInjector(this, this);

        final Intent intent = getIntent();
        packageName = intent.getStringExtra("package_name");
        // Stays -1 when the intent has no update_id, and is forwarded unchanged in every outgoing
        // intent.
        updateId = intent.getLongExtra("update_id", -1);

        requestConfig = new FlowParams.Builder()
                .setPackageName(packageName)
                .setUpdate(true)
                .build();

        final ConnectivityManager connectivityManager = (ConnectivityManager) ServiceLocator.getInstance(5, BindingIds.BindingKeys.CONNECTIVITY_MANAGER, injector);

        // No dialog is needed when the network is not metered: onActionToggled(false) reports that
        // metered downloads are not allowed and finishes before any async load starts.
        if (!connectivityManager.isActiveNetworkMetered()) {
            onActionToggled(false);
        } else {
            fetchUpdateInfo();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Fetch the update info.
     */
    private void fetchUpdateInfo() {
        ((FluentCallbacks) ServiceLocator.getInstance(2, CallbacksModule.CallbacksIds.fluentCallbacksId, injector))
                .createBuilder(loadUpdateInfo())
                .withName("fetch_update_info")
                .boundTo(this)
                .cancelOnDestroy()
                .onUiThread()
                .addCallback(new NetworkSelectionFutureCallback(this));
    }

    /**
     * Load the UpdateInfo of this update on a background executor.
     */
    private com.google.common.util.concurrent.ListenableFuture<Optional<UpdateInfo>> loadUpdateInfo() {
        final com.google.common.util.concurrent.ListeningExecutorService lightExecutorService =
                (com.google.common.util.concurrent.ListeningExecutorService) ServiceLocator.getInstance(3, ExecutorsModule.BindingIds.bindingO, injector);
        // PendingUpdateCallable runs on the light executor so the load stays off the UI thread;
        // fetchUpdateInfo attaches its callback to the returned future.
        return lightExecutorService.submit(
                new PendingUpdateCallable(this));
    }

    /**
     * Builds the dialog from the given info and the requestConfig set in onCreate, with null as
     * the second argument, and adds it under the NetworkSelectionDialogFragment tag.
     */
    void showNetworkDialog(UpdateInfo updateInfo) {

        ((InstallDialogFactory) ServiceLocator.getInstance(0, DialogModule.DialogIds.dialogId, injector))
                .createNetworkDialog(updateInfo, null, requestConfig)
                .show(getSupportFragmentManager(), "NetworkSelectionDialogFragment");
    }

    @Override
    public void onActionToggled(boolean wasToggledOn) {
        // Sends the choice as the network-selected action, and the receiver approves the update
        // with wasToggledOn as the metered permission; for example, toggling on for update 42
        // sends update_id 42 and download_allow_metered true.
        final Intent intent = new Intent(this, UpdateNotificationActionBroadcastReceiver.class);
        intent.setAction("com.facebook.appmanager.NOTIFICATION_NETWORK_SELECTED_ACTION");
        intent.putExtra("update_id", updateId);
        intent.putExtra("package_name", packageName);
        intent.putExtra(
                "download_allow_metered",
                wasToggledOn);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onAction() {
        // Finishes without sending any broadcast, so no approval comes from this path.
        finish();
    }


    /**
     * Launches the stub installation flow to install/update the app
     */
    final void launchStubInstall() {
        // Starts the stub install activity in the app manager package by class name, passes
        // update_flow true with the same package and update id, and adds NEW_TASK to the launch.
        final Intent intent = new Intent();
        intent.setClassName(SdkConstants.APP_MANAGER_PACKAGE,
                "com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity");
        intent.putExtra("package_name", packageName);
        intent.putExtra("update_flow", true);
        intent.putExtra("update_id", updateId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((ActivityNavigator) ServiceLocator.getInstance(4, ActivityListenerModule.Keys.auxiliaryKey, injector)).startOwnActivity(this, intent);
    }

}
