/*
 * Watches update-record changes and, when an update for a preloaded app enters the downloading
 * state over a network other than WiFi, starts InstallNotificationService with a track_update
 * request. The listener holds only dependency providers, read with get() when onChanged runs. Only
 * onChanged does any work; the deleted, created and module-changed callbacks are empty. The
 * service intent carries the package name, the resolved app name, icon resource ids, the update id
 * and a pending intent that opens the stub install activity when tapped.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.secure.pendingintent.SecurePendingIntent;

import java.util.Set;

public class DownloadNotificationListener implements UpdateInfoListener {

  public static final DownloadNotificationListener create(InjectionContext injector, Object unused) {
    // The scope entered here is exited in the finally block even if the constructor throws, so
    // scopes stay balanced.
    try {
      InjectorRegistry.enterScope(injector);
      return new DownloadNotificationListener(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DownloadNotificationListener(InjectionContext injector) {
    this.contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.preloadedAppsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER);
    this.firstPartyAppsProvider =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.FIRST_PARTY_APP_STORE, injectionContext);
    this.errorReporterProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onDeleted(UpdateInfo updateInfo) {

  }

  @Override
  public void onCreated(UpdateInfo updateInfo, CreationType creationType) {

  }

  @Override
  public void onModuleChanged(
      UpdateInfo updateInfo, UpdateModuleInfo updateModuleInfo, Set<String> changedColumns) {

  }

  /**
   * All four conditions must hold. Requiring "state" among the changed columns means writes to
   * other columns of an update that is already downloading don't start the service again. The new
   * state must be DOWNLOADING, the flow must be UPDATE, and the snapshot's release network must
   * not be WIFI.
   */
  @Override
  public void onChanged(
      UpdateInfo updateInfo, Set<String> changedColumns) {
    // An update that starts downloading over a network other than WiFi gets a tracking
    // notification.
    if (changedColumns.contains("state")
        && updateInfo.getState() == UpdateInfoContract.UpdateState.DOWNLOADING
        && updateInfo.getFlow() == UpdateInfoContract.Flow.UPDATE
        && updateInfo.getSnapshot().getReleaseNetwork()
            != ProtocolConstants.DownloadNetworks.WIFI) {
      String packageName = updateInfo.getPackageName();
      // Blocked first-party packages get no notification, and the preloaded lookup is skipped for
      // them.
      if (firstPartyAppsProvider.get().isBlocked(packageName)) {
        return;
      }
      PreloadedApp preloadedApp = preloadedAppsProvider.get().getPreloadedApp(packageName);

      // A package with no preloaded entry gets no notification, because the name and icon
      // resources below come from that entry.
      if (preloadedApp == null) {
        return;
      }

      // The explicit service intent resolves the app name to a string here, while the icons travel
      // as resource ids.
      Intent intent = new Intent(contextProvider.get(), InstallNotificationService.class);
      intent.setAction("track_update");
      intent.putExtra(
          "package_name",
          packageName);
      intent.putExtra(
          "app_name",
          contextProvider.get().getString(preloadedApp.nameResId));
      intent.putExtra(
          "app_icon",
          preloadedApp.iconResId);
      intent.putExtra(
          "notif_icon",
          preloadedApp.smallIconResId);
      intent.putExtra(
          "update_id",
          updateInfo.getUpdateId());

      // The tap target is the stub install activity, named by class string inside this app's own
      // package.
      Intent notificationIntent = new Intent();
      notificationIntent.setComponent(
          new ComponentName(
              contextProvider.get().getPackageName(),
              "com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity"));
      // Setting the package as both a category and the data URI makes the intent differ per
      // package under Intent.filterEquals. Each package therefore gets its own PendingIntent
      // despite the shared request code 0, and FLAG_UPDATE_CURRENT refreshes only that package's
      // extras.
      notificationIntent.addCategory(packageName);
      // NEW_DOCUMENT together with the per-package data lets each package's install screen open as
      // its own document task.
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      notificationIntent.putExtra("package_name", packageName);
      notificationIntent.putExtra("update_flow", true);
      notificationIntent.putExtra("update_id", updateInfo.getUpdateId());
      notificationIntent.setData(Uri.parse(packageName));
      intent.putExtra(
          "notif_intent",
          SecurePendingIntent.newBuilder()
              .setIntent(notificationIntent, contextProvider.get().getClassLoader())
              .getPendingIntent(contextProvider.get(), 0, PendingIntent.FLAG_UPDATE_CURRENT));
      // The service is started through its own helper, which is handed the error logger.
      InstallNotificationService.startForegroundServiceSafely(
          contextProvider.get(),
          intent,
          errorReporterProvider.get());
    }
  }

  private final Provider<Context> contextProvider;
  private final Provider<PreloadedAppManager> preloadedAppsProvider;
  private final Provider<FirstPartyAppStore> firstPartyAppsProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private InjectionContext injectionContext;
}
