/*
 * Backs a bound service whose binder is built around this instance. An install finds the
 * highest-versioned release at or above the requested version and rejects it unless the caller
 * showed every permission the release declares. It then starts a user-initiated install built from
 * the policy's marker builder and waits for the result. A delete proceeds only for an installed
 * package whose installer is the trusted installer and which is neither the installer nor the
 * services package. handleUpdateById cancels only updates the policy reports as marked.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import javax.annotation.Nullable;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporter;
import com.facebook.oxygen.appmanager.common.errorreporting.ErrorReporterFactory;
import com.facebook.oxygen.appmanager.common.helper.AppManagerHelper;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.appmanager.common.system.PackageManagerProvider;
import com.facebook.oxygen.appmanager.nekodirect.analytics.NekoDirectEvents;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseFilter;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.json.JSONException;

public class NekoDirectService extends Service {
  @Inject AppManagerHelper nekoDirectHelper;
  @Inject ErrorReporter errorReporter;
  @Inject private ReleaseProtocolClient releaseFetcher;
  @Inject private UpdateServiceClient updateManager;
  @Inject private UpdateInfoStore updateStore;
  @Inject private NekoDirectMarker policy;
  @Inject private PackageManager packageManager;
  @Inject private AnalyticsLogger analyticsLogger;

  /**
   * Only packages whose recorded installer is in this set may be deleted; the set holds just the
   * SDK installer package.
   */
  private static final ImmutableSet<String> trustedInstallers =
      ImmutableSet.of(SdkConstants.INSTALLER_PACKAGE);

  /**
   * Assigns all eight dependencies. It is reached through injectMe from onCreate, so every field
   * stays null until onCreate has run.
   */
  static void inject(
      NekoDirectService service,
      AppManagerHelper nekoDirectHelper,
      ErrorReporter errorReporter,
      ReleaseProtocolClient releaseFetcher,
      UpdateServiceClient updateManager,
      UpdateInfoStore updateStore,
      NekoDirectMarker policy,
      PackageManager packageManager,
      AnalyticsLogger analyticsLogger) {
    service.nekoDirectHelper = nekoDirectHelper;
    service.errorReporter = errorReporter;
    service.releaseFetcher = releaseFetcher;
    service.updateManager = updateManager;
    service.updateStore = updateStore;
    service.policy = policy;
    service.packageManager = packageManager;
    service.analyticsLogger = analyticsLogger;
  }

  @Override
  public void onCreate() {
    injectMe(NekoDirectService.class, this);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return new NekoDirectBinder(this);
  }

  /**
   * Throws IllegalArgumentException when shown_permissions is absent, and IllegalStateException
   * when no release matches or a permission was not shown. The install-requested event is logged
   * before any of these checks. The call blocks on the install future.
   */
  UpdateInfo installPackage(String targetPackageName, int targetVersionCode, Bundle extras)
      throws IOException, InterruptedException, ExecutionException, JSONException {
    Preconditions.checkNotNull(targetPackageName, "Target package name is not specified.");
    Preconditions.checkNotNull(extras, "Extras are null.");
    // A caller-supplied session_id links the install-requested, release-fetched and
    // install-accepted events; without one, a random UUID serves this call only.
    final String sessionId = extras.containsKey("session_id") ?
        extras.getString("session_id") : UUID.randomUUID().toString();

    // Request for installation was received, log the event.
    logInstallRequest(targetPackageName, targetVersionCode, extras, sessionId);

    final ReleaseInfo release = findRelease(
        targetPackageName,
        targetVersionCode,
        extras.getBoolean("trace_release_query", false));

    final ImmutableSet<String> shownPermissions = getShownPermissions(extras);
    // The difference holds the permissions the release declares but the caller did not show; extra
    // shown permissions are ignored. For example, release {A, B} with shown {A, C} leaves {B}, so
    // the install is refused.
    final Set<String> missingPermissions = Sets.difference(
        release.permissions,
        shownPermissions);
    if (!missingPermissions.isEmpty()) {
      throw new IllegalStateException(
          "Caller didn't show these permissions: " + missingPermissions);
    }

    logReleaseEvent(release, sessionId);

    // The request starts from the marker builder of the same policy whose hasMarker decides
    // cancellation in handleUpdateById, and it is flagged as an install request.
    UpdateInfo.UpdateInfoBuilder updateRequest = policy.createMarkerBuilder().setInstallRequest(true);

    if (extras.containsKey("allowed_networks")) {
      // Only the lowest bit is tested. A value of 1 or 3 allows metered downloads, while 0 or 2
      // leaves the builder's default.
      if ((extras.getInt("allowed_networks") & 1) != 0) {
        updateRequest.setDownloadAllowMetered(true);
      }
    }

    // get() blocks until the future from installRelease completes, and any failure inside it
    // surfaces as ExecutionException.
    UpdateInfo updateInfo =
        updateManager.installRelease(
            release, UpdateInfoContract.Policy.USER_INITIATED, updateRequest.build()).get();

    logUpdateEvent(updateInfo, sessionId);

    return updateInfo;
  }

  /**
   * The checks run in order: installed, trusted installer, not a protected package. Any failure
   * throws IllegalStateException before a delete is requested, but the delete-requested event is
   * already logged by then.
   */
  UpdateInfo deletePackage(String targetPackageName, Bundle extras)
      throws InterruptedException, ExecutionException {
    logPackageEvent(targetPackageName);

    Extras installOptions = policy.createMarkerBuilder().build();
    PackageInfo deletePackageInfo;

    try {
      deletePackageInfo = packageManager.getPackageInfo(
          targetPackageName,
          PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException ex) {
      // The original exception is kept as the cause, so callers see IllegalStateException for
      // every rejection.
      throw new IllegalStateException("Not installed: " + targetPackageName, ex);
    }

    // getInstallerPackageName returns null when no installer is recorded;
    // ImmutableSet.contains(null) is false, so such packages are refused.
    String installerPackageName = packageManager.getInstallerPackageName(
        deletePackageInfo.packageName);

    if (!trustedInstallers.contains(installerPackageName)) {
      throw new IllegalStateException(
        "Requested delete on an app that wasn't installed by trusted installer: "
          + targetPackageName);
    }

    // This check runs after the installer check, so it still blocks the installer and services
    // packages when they pass that check.
    if (targetPackageName.equals(SdkConstants.INSTALLER_PACKAGE) ||
        targetPackageName.equals(SdkConstants.SERVICES_PACKAGE)) {
      // NekoDirect must not be allowed to delete the following System apps.
      throw new IllegalStateException(
        "Delete request is not allowed for the following systen app: "
          + targetPackageName);
    }

    return updateManager.deletePackage(targetPackageName, installOptions).get();
  }

  boolean handleUpdateById(long updateId) throws InterruptedException, ExecutionException {
    Optional<UpdateInfo> updateOptional = updateStore.get(updateId);

    if (!updateOptional.isPresent()) {
      return false;
    }

    UpdateInfo update = updateOptional.get();
    final boolean shouldRemove = policy.hasMarker(update);
    if (shouldRemove) {
      // The cancel-requested event is logged before the cancel runs, whatever its outcome.
      logPackageRemoval(update.getPackageName());
      return updateManager.cancelUpdate(updateId, "NekoDirect requested.").get();
    }

    return false;
  }

  private ImmutableSet<String> getShownPermissions(Bundle extras) {
    ArrayList<String> arrayList = extras.getStringArrayList("shown_permissions");

    // A missing list is an argument error. An empty list is accepted, and then only releases that
    // declare no permissions pass.
    if (arrayList == null) {
      throw new IllegalArgumentException("Shown permissions are not specified.");
    }

    return ImmutableSet.copyOf(arrayList);
  }

  private ReleaseInfo findRelease(
      String packageName,
      int targetVersionCode,
      boolean logQuery) throws IOException, JSONException {
    // The filter names the package and target version code; the remaining arguments are passed as
    // empty, null or zero.
    final ReleaseFilter q = ReleaseFilter.newEqualsFilter(
        packageName,
        ImmutableList.of(),
        null,
        null,
        0,
        targetVersionCode);

    // At most one release is asked for under the install flow; logQuery, taken from
    // trace_release_query, switches on release debugging.
    final ReleaseQuery request = ReleaseQuery.newBuilder()
        .setFlow(ProtocolConstants.ReleaseQueryFlow.NEKO_INSTALL)
        .setFilter(q)
        .setLimit(1)
        .setReleaseDebug(logQuery)
        .build();

    final List<ReleaseInfo> releases = releaseFetcher.fetchReleases(request);

    // Pick the release with the highest version code for this package that is at least the
    // target version.
    ReleaseInfo chosenRelease = null;

    for (ReleaseInfo release : releases) {
      // The results are checked again here: a returned release for another package, or below the
      // target version, is skipped.
      if (!release.packageName.equals(packageName) ||
          release.versionCode < targetVersionCode) {
        continue;
      }

      // The highest version code is kept, and on a tie the first one seen wins. For example, with
      // a target of 10 and returned versions 9, 12 and 11, 9 is skipped and 12 is chosen.
      if (chosenRelease == null || chosenRelease.versionCode < release.versionCode) {
        chosenRelease = release;
      }
    }

    // The message gives how many releases came back: 0 means none were returned, and a higher
    // count means none passed the checks above.
    if (chosenRelease == null) {
      throw new IllegalStateException("No matching releases found (" + releases.size() + " returned)");
    }

    return chosenRelease;
  }

  /**
   * A convenient utility to ease request logging.
   */
  private void logInstallRequest(String packageName, int versionCode, Bundle extras,
      String sessionId) {
    EventBuilder logEvent =
        createAnalyticsEvent(NekoDirectEvents.installRequested, packageName, sessionId);

    // A null event means it was not sampled, so nothing is added or sent.
    if (logEvent != null) {
      logEvent.addParam("version_code", versionCode);

      // The value is added only when present, and it is the same bit field the install reads to
      // allow metered networks.
      if (extras.containsKey("allowed_networks")) {
        logEvent.addParam("allowed_network", extras.getInt("allowed_networks"));
      }

      logEvent.log();
    }
  }

  /**
   * A convenient utility to ease release logging.
   */
  private void logReleaseEvent(ReleaseInfo chosenRelease, String sessionId) {
    EventBuilder logEvent = createAnalyticsEvent(
        NekoDirectEvents.releaseFetched, chosenRelease.packageName, sessionId);

    if (logEvent != null) {
      logEvent.log();
    }
  }

  /**
   * A convenient utility to ease update logging.
   */
  private void logUpdateEvent(UpdateInfo update, String sessionId) {
    EventBuilder logEvent = createAnalyticsEvent(
        NekoDirectEvents.installRequestAccepted, update.getPackageName(), sessionId);

    if (logEvent != null) {
      logEvent.addParam("update_id", update.getUpdateId());
      logEvent.log();
    }
  }

  /**
   * A convenient utility to ease package logging.
   */
  private void logPackageEvent(String packageName) {
    EventBuilder logEvent =
        createAnalyticsEvent(NekoDirectEvents.deleteRequested, packageName, null);

    if (logEvent != null) {
      logEvent.log();
    }
  }

  /**
   * A convenient utility to ease package removal logging.
   */
  private void logPackageRemoval(String packageName) {
    EventBuilder logEvent =
        createAnalyticsEvent(NekoDirectEvents.cancelRequested, packageName, null);

    if (logEvent != null) {
      logEvent.log();
    }
  }

  /**
   * Returns null for events that are not sampled, so every caller null-checks. A sampled event
   * already carries package_name and, when one is given, session_id.
   */
  @Nullable
  private EventBuilder createAnalyticsEvent(
      EventType eventType, String packageName, @Nullable String sessionId) {
    EventBuilder logEvent;
    logEvent = analyticsLogger.log(eventType);
    if (!logEvent.isSampled()) {
      logEvent = null;
    } else {
      logEvent.addParam("package_name", packageName);

      // Delete and cancel events pass null here, so only install-flow events carry a session ID.
      if (sessionId != null) {
        logEvent.addParam("session_id", sessionId);
      }
    }

    return logEvent;
  }

  private static <T extends Context> void injectMe(Class<T> cls, T context) {
    // The service is both the instance to fill and the context used to find its injector.
    injectMe(cls, context, context);
  }

  private static void injectMe(Class cls, Object instance, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    // Most dependencies are fetched by binding key from the context's injector and cast to the
    // field's type.
    inject(
        (NekoDirectService) instance,
        AppManagerHelper.get(injector),
        ErrorReporterFactory.getInstance(injector),
        (ReleaseProtocolClient) InjectorRegistry.getInstance(BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injector),
        (UpdateServiceClient) InjectorRegistry.getInstance(BindingIds.BindingKeys.UPDATE_MANAGER2, injector),
        (UpdateInfoStore) InjectorRegistry.getInstance(BindingIds.BindingKeys.UPDATE_INFO_STORE, injector),
        (NekoDirectMarker) InjectorRegistry.getInstance(BindingIds.BindingKeys.NEKO_DIRECT_MARKER, injector),
        PackageManagerProvider.get(injector),
        (AnalyticsLogger) InjectorRegistry.getInstance(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injector));
  }
}
