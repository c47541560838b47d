/*
 * Shows a permissions dialog for a pending update; when the user approves, it marks the update
 * approved and starts a foreground service that tracks the install. onCreate checks the package
 * name, the update id and that the package is installed, and on any failure it logs a soft error
 * and finishes. It then builds the dialog, starts an async load of the update info and shows the
 * dialog before that load returns. onUpdateInfoLoaded fills in the permissions, the size text and
 * the title, and approveUpdate does nothing until the info has arrived. Listener objects call back
 * into dismiss and approveUpdate.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.BindingIds;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.R;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatter;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatterModule;
import com.facebook.oxygen.appmanager.ui.dialog.InstallPermissionsDialog;
import com.facebook.oxygen.appmanager.ui.permission.PermissionListAdapter;
import com.facebook.oxygen.appmanager.ui.permission.PermissionModule;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.analytics.AnalyticsModule;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.callback.CallbacksModule;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.executors.ExecutorsModule;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class UpdateActivity extends AuditedFragment {

    /**
     * Child injection context created in onCreate; every later lookup, including those made by the
     * dialog callbacks, depends on it.
     */
    InjectionContext injector;

    /**
     * Null until onUpdateInfoLoaded receives a present Optional; approveUpdate treats null as not
     * ready yet.
     */
    private UpdateInfo updateInfo;
    private long updateId;
    private String packageName;
    private PackageInfo packageInfo;

    private InstallPermissionsDialog permissionsDialog;

    private static final void initInjector(Context context, UpdateActivity activity) {
        injectMembers(ServiceLocator.get(context), activity);
    }

    public static final void injectMembers(InjectionContext parentInjector, UpdateActivity activity) {
        activity.injector = new InjectionContext(9, parentInjector);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInjector(this, this);

        this.setContentView(R.layout.activity_update);

        final Intent intent = this.getIntent();
        packageName = intent.getStringExtra("package_name");

        // An empty package name ends the activity here, logged as a soft error rather than thrown.
        if (StringUtils.isEmpty((CharSequence) packageName)) {
            ((ErrorLogger) ServiceLocator.getInstance(5, ErrorReportingModule.ResourceIds.tertiaryId, injector)).logSoft("UpdateActivity",
                "No package name specified.");
            finish();
            return;
        }

        updateId = intent.getLongExtra("update_id", -1L);

        // -1 is the default used when update_id is absent, so it is treated as invalid.
        if (updateId == -1L) {
            ((ErrorLogger) ServiceLocator.getInstance(5, ErrorReportingModule.ResourceIds.tertiaryId, injector)).logSoft("UpdateActivity",
                "Invalid update info id.");
            finish();
            return;
        }

        // The package has to be installed, because its PackageInfo supplies the dialog icon and
        // title and the app name for the tracking service; NameNotFoundException therefore ends
        // the activity.
        try {
            packageInfo = ((PackageManager) ServiceLocator.getInstance(0, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
                    .getPackageInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ((ErrorLogger) ServiceLocator.getInstance(5, ErrorReportingModule.ResourceIds.tertiaryId, injector)).
                logSoft("UpdateActivity", "Package not found: " + packageName);
            finish();
            return;
        }

        // The dialog has to exist before the load starts, because onUpdateInfoLoaded writes into
        // permissionsDialog; until then the dialog shows in LOADED mode.
        setupDialog();

        fetchUpdateInfo(updateId);

        permissionsDialog.show();
    }

    private void setupDialog() {
        permissionsDialog = new InstallPermissionsDialog(this);
        permissionsDialog.setIconDrawable(((PackageManager) ServiceLocator.getInstance(0, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
                .getApplicationIcon(packageInfo.applicationInfo));

        permissionsDialog.setTitle(((PackageManager) ServiceLocator.getInstance(0, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
                .getApplicationLabel(packageInfo.applicationInfo));
        // Back cancels the dialog, which reaches UpdateDialogCancelListener, while touches outside
        // the dialog do not cancel it.
        permissionsDialog.setCancelable(true);
        permissionsDialog.setCanceledOnTouchOutside(false);
        permissionsDialog.setPermissionsAdapter((PermissionListAdapter) ServiceLocator.getInstance(6, PermissionModule.Ids.resourceId, injector));
        permissionsDialog.setMode(InstallPermissionsDialog.Mode.LOADED);

        permissionsDialog.setSubtitleResource(R.string.appmanager_install_needs_access_to);
        permissionsDialog.setTertiaryText((CharSequence) null);
        permissionsDialog.setOnCancelListener(new UpdateDialogCancelListener(this));
        permissionsDialog.setPrimaryClickListener(new UpdateActivityClickListener(this));
    }

    /**
     * The load is named fetch_update_info, tied to this activity with cancellation on destroy, and
     * delivered on the UI thread to UpdateInfoCallback.
     */
    private void fetchUpdateInfo(final long updateId) {
        ((FluentCallbacks) ServiceLocator.getInstance(1, CallbacksModule.CallbacksIds.fluentCallbacksId, injector))
            .createBuilder(loadUpdateInfo(updateId))
            .withName("fetch_update_info")
            .boundTo(this)
            .cancelOnDestroy()
            .onUiThread()
            .addCallback(new UpdateInfoCallback(this));
    }

    private com.google.common.util.concurrent.ListenableFuture<Optional<UpdateInfo>> loadUpdateInfo(final long updateId) {
        final com.google.common.util.concurrent.ListeningExecutorService lightExecutorService =
            (com.google.common.util.concurrent.ListeningExecutorService) ServiceLocator.getInstance(2, ExecutorsModule.BindingIds.bindingO, injector);
        // WaitingUpdateLoader runs on the light executor for this update id, and the Optional it
        // yields is the result the callback receives.
        return lightExecutorService.submit(new WaitingUpdateLoader(this, updateId));
    }

    void onUpdateInfoLoaded(final Optional<UpdateInfo> updateInfoOptional) {
        // An absent update info ends the activity without approving anything.
        if (!updateInfoOptional.isPresent()) {
            finish();
            return;
        }

        updateInfo = updateInfoOptional.get();
        ((PermissionListAdapter) ServiceLocator.getInstance(6, PermissionModule.Ids.resourceId, injector)).setPermissions(
            ImmutableList.copyOf(updateInfo.getTags()));

        // Show download size on the 'update' button
        permissionsDialog.setPrimaryText(R.string.appmanager_install_accept_and_update);

        // The size defaults to 0 and only a positive size is formatted onto the button; for
        // example, 5242880 bytes goes to formatBytes, while 0 leaves the button text unchanged.
        final long sizeInBytes = updateInfo.getSnapshot().getReleaseFileSize(0L);
        if (sizeInBytes > 0) {
            permissionsDialog.setButtonText(((ByteSizeFormatter) ServiceLocator.getInstance(8, ByteSizeFormatterModule.Ids.BYTE_SIZE_ID, injector)).formatBytes((int) sizeInBytes));
        }

        // For the app manager's own package, the installed label set in setupDialog is replaced by
        // the app manager name.
        if (updateInfo.getPackageName().equals(SdkConstants.APP_MANAGER_PACKAGE)) {
            permissionsDialog.setTitle(this.getString(R.string.appmanager_app_name));
        }

        // With no permission groups the mode is cleared, and the subtitle set in setupDialog is
        // replaced by an empty string.
        if (((PermissionListAdapter) ServiceLocator.getInstance(6, PermissionModule.Ids.resourceId, injector)).getGroupCount() == 0) {
            permissionsDialog.setMode(null);
            permissionsDialog.setSubtitle("");
        }
    }

    final void dismiss() {
        finish();
    }

    final void approveUpdate() {
        // A click that arrives before the info has loaded is ignored, so approval needs the loaded
        // info.
        if (updateInfo == null) {
            return;
        }
        com.google.common.base.Preconditions.checkNotNull(updateInfo);
        logEvent(AppManagerEvents.UiEvents.onInstall);

        // The snapshot records approval and visibility; unlike the receiver's approval, it does
        // not set the metered-download choice.
        final UpdateInfo.UpdateInfoSnapshot newSnapshot = UpdateInfo.newBuilder()
            .setUserApproval(UpdateInfoContract.Approval.APPROVED)
            .setUserVisible(true)
            .build();

        ((UpdateServiceClient) ServiceLocator.getInstance(4, UpdateModule.ResourceIds.resourceId34, injector)).approveUpdate(updateId,
            UpdateInfoContract.Approval.APPROVED,
            newSnapshot);
        // Tracking is requested only after the client has been told of the approval, and then the
        // activity closes.
        startInstallService();
        finish();
    }

    private void startInstallService() {
        com.google.common.base.Preconditions.checkNotNull(updateInfo);
        com.google.common.base.Preconditions.checkNotNull(packageName);
        final Intent intent = new Intent(this, InstallNotificationService.class);
        final CharSequence label =
            packageInfo.applicationInfo.loadLabel((PackageManager) ServiceLocator.getInstance(0, BindingIds.BindingKeys.PACKAGE_MANAGER, injector));

        // The service receives the update id from updateInfo, the package name, the installed
        // label and the system download-done icon under the track_update action.
        intent.setAction("track_update");
        intent.putExtra("update_id", updateInfo.getUpdateId());
        intent.putExtra("package_name", packageName);
        intent.putExtra("app_name", label);
        intent.putExtra("notif_icon",
            android.R.drawable.stat_sys_download_done);

        InstallNotificationService.startForegroundServiceSafely(this, intent,
            (ErrorLogger) ServiceLocator.getInstance(5, ErrorReportingModule.ResourceIds.tertiaryId, injector));
    }

    private void logEvent(final EventType event) {
        final EventBuilder logger =
            ((AnalyticsLogger) ServiceLocator.getInstance(7, AnalyticsModule.Keys.analyticsPrefsKey, injector)).log(event);
        // Parameters are added and the event sent only when the builder is sampled.
        if (logger.isSampled()) {
            logger.addParam("package_name", packageName);
            logger.addParam("flow", "update");
            logger.log();
        }
    }
}
