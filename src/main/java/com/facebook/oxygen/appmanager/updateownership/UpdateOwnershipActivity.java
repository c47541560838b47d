/*
 * Shows a consent screen asking the user to let this app take over updates for one hard-coded
 * preloaded package, then approves a ready update and opens the updated app. onCreate registers a
 * listener with the update service and builds the screen. initViews closes the screen for an
 * untrusted caller, a missing app or a package needing no ownership change; otherwise it starts a
 * background lookup of the ready update. The Continue click leads to proceedWithUpdate, which
 * approves only when continueClicked and isUpdateReady are both true, and at most once through
 * promptHandled. Later state changes reach UpdateStateListener, which finishes the screen on
 * success or on the rejection error code, at most once through resultHandled.
 */
package com.facebook.oxygen.appmanager.updateownership;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.facebook.R;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Lazy;
import com.facebook.oxygen.appmanager.ui.dialog.InstallDialogFactory;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.activity.AuditedFragment;
import com.facebook.preloads.platform.common.bumps.BumpTracker;
import com.facebook.secure.intent.IntentLaunchers;
import com.facebook.secure.trustedapp.TrustedCallerVerifier;
import com.facebook.secure.trustedapp.signatures.AppSignatures;
import com.facebook.bindings.BindingIds;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("RColorUsageIssue")
@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdateOwnershipActivity extends AuditedFragment {

  /**
   * proceedWithUpdate approves only when isUpdateReady is true and pendingUpdateInfo is non-null,
   * and the listener ignores every event while pendingUpdateInfo is null; both fields are
   * package-visible rather than private.
   */
  UpdateInfo pendingUpdateInfo = null;
  boolean isUpdateReady = false;
  private boolean continueClicked = false;
  /**
   * compareAndSet on this flag lets proceedWithUpdate pass its final checks only once, so repeated
   * Continue taps never approve the same update twice or show the failure dialog twice.
   */
  private final AtomicBoolean promptHandled = new AtomicBoolean(false);
  /**
   * Shared by the success and rejection branches of handleUpdateInfo, so only the first matching
   * event finishes the screen.
   */
  private final AtomicBoolean resultHandled = new AtomicBoolean(false);

  final Lazy<ErrorLogger> errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER);

  private final Lazy<BumpTracker> eventLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.BUMP_TRACKER);

  /**
   * Lazy values resolve on the first get(); this binding and the dialog factory are created with
   * this activity as their context.
   */
  private final Lazy<OwnershipManager> ownershipManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.OWNERSHIP_MANAGER, this);

  /**
   * Resolves the same binding key as updateInfoProvider; this field is used only to approve the
   * update, the other only for listener registration.
   */
  private final Lazy<UpdateServiceClient> updateInstaller =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_MANAGER2);

  private final Lazy<ListeningExecutorService> backgroundExecutor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR);

  private final Lazy<InstallDialogFactory> dialogFactory =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_DIALOG_FACTORY, this);

  private final Lazy<UpdateServiceClient> updateInfoProvider =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_MANAGER2);

  /**
   * A single instance, so onDestroy removes exactly the object that onCreate added.
   */
  private final UpdateStateListener stateListener = new UpdateStateListener();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logEvent("/appmanager/ui/update_ownership_dialog/on_resume");
    // Registered before initViews, which may call finish() early; onDestroy still removes the
    // listener in that case.
    updateInfoProvider.get().addListener(stateListener);
    initViews();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    updateInfoProvider.get().removeListener(stateListener);
  }

  @SuppressLint({
    "EndpointWithoutSwitchOff",
    "BadMethodUse-android.content.res.Resources.getDrawable",
    "BadMethodUse-android.content.res.Resources.getColor",
    "DeprecatedMethod"
  })
  private void initViews() {
    setContentView(R.layout.update_ownership_activity);

    // The caller is checked before any app lookup, so an untrusted launch only produces an error
    // report and finish().
    TrustedCallerVerifier trustedAppVerifier = createTrustedAppChecker();
    // Verify the caller
    if (!isTrustedCaller(getIntent(), this, trustedAppVerifier)) {
      errorReporter.get().reportError("UpdateOwnershipActivity_NOT_TRUSTED_CALLER", "trusted caller verification failed");
      finish();
      return;
    }

    setContentView(R.layout.update_ownership_activity);
    PreloadedAppManager preloadedAppsManager = InjectorRegistry.getInstance(BindingIds.BindingKeys.PRELOADED_APPS_MANAGER, this);

    PreloadedApp app = preloadedAppsManager.getPreloadedApp("com.facebook.katana");
    if (app == null) {
      errorReporter
          .get()
          .reportError(
              "FirstPartyDisclaimerActivity",
              "No preloaded app found for package " + "com.facebook.katana");
      finish();
      return;
    }

    // Also false when the manager throws UnsupportedOperationException, so an unsupported check
    // closes the screen the same way.
    if (!isUpdateOwnershipNeeded("com.facebook.katana")) {
      errorReporter.get().reportError("UpdateOwnershipActivity_UPDATE_OWNERSHIP_NOT_NEEDED", "UpdateOwnershipActivity_UPDATE_OWNERSHIP_NOT_NEEDED");
      finish();
      return;
    }

    // The lookup starts before the views are filled in, so the ready update can arrive while the
    // prompt is on screen.
    fetchUpdateInfo("com.facebook.katana");

    String appName = getString(app.nameResId);

    ImageView logoImageView = findViewById(R.id.update_ownership_logo);
    if (logoImageView != null) {
      logoImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), app.iconResId));
    }

    TextView titleTextView = findViewById(R.id.update_ownership_title);
    if (titleTextView != null) {
      titleTextView.setText(getString((R.string.update_ownership_title_text), appName));
    }

    TextView bodyTextView = findViewById(R.id.update_ownership_body);
    if (bodyTextView != null) {
      bodyTextView.setText(getString((R.string.update_ownership_body_text), appName));
    }

    // Null for any package the switch in getDynamicUi does not map, which reports an error and
    // closes the screen in the else branch.
    UpdateOwnershipDynamicUI dynamicUi = getDynamicUi(app.packageName);
    if (dynamicUi != null) {
      TextView continueButton = findViewById(R.id.update_ownership_continue_button);
      if (continueButton != null) {
        // getContinueButtonDrawableId returns an Integer, unboxed here for getDrawable.
        continueButton.setBackgroundDrawable(
            getResources().getDrawable(dynamicUi.getContinueButtonDrawableId()));
        continueButton.setOnClickListener(
            v -> {
              logEvent("/appmanager/ui/update_ownership_dialog/continue");
              // Set before proceedWithUpdate, which returns at once unless this flag is true.
              continueClicked = true;

              View backgroundOverlayView =
                  findViewById(R.id.update_ownership_background_grayed_out);
              if (backgroundOverlayView != null) {
                backgroundOverlayView.setVisibility(View.VISIBLE);
              }

              // Show loading spinner
              ProgressBar progressBar = findViewById(R.id.update_ownership_progress_bar);
              if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
              } else {
                errorReporter.get().reportError("FirstPartyDisclaimerActivity", "Progress bar not found");
              }
              // If the update is not yet marked ready, this call returns without approving and the
              // spinner stays visible.
              proceedWithUpdate(app.packageName);
            });
      }

      TextView notNowButton = findViewById(R.id.update_ownership_not_now_button);
      if (notNowButton != null) {
        notNowButton.setTextColor(getResources().getColor(dynamicUi.getNotNowTextColor()));
        notNowButton.setOnClickListener(
            v -> {
              // Consent not given, close the activity without opening the app
              logEvent("/appmanager/ui/update_ownership_dialog/not_now");
              finish();
            });
        notNowButton.setBackgroundDrawable(
            getResources().getDrawable(dynamicUi.getNotNowButtonDrawableId()));
      }
    } else {
      errorReporter
          .get()
          .reportError(
              "FirstPartyDisclaimerActivity",
              "Unmapped first party package: " + app.packageName);
      finish();
    }
  }

  /**
   * Checks run in a fixed order: click and readiness first, then the one-time promptHandled flag,
   * then the null check. Because the flag is consumed before the null check, a missing update
   * shows the failure dialog once and no later click retries.
   */
  private void proceedWithUpdate(String packageName) {
    if (!continueClicked || !isUpdateReady) {
      return;
    }
    if (!promptHandled.compareAndSet(false, true)) {
      return;
    }
    if (pendingUpdateInfo == null) {
      errorReporter.get().reportError(
          "UpdateOwnershipActivity_MISSING_UPDATE_INFO",
          "No ready update info found for package " + packageName);
      dialogFactory.get().createDialogState().show(getSupportFragmentManager(), "FailureDialogFragment");
      return;
    }
    // Only the approval happens here; hiding the spinner, launching the app and finishing wait for
    // the listener to see the update change state.
    updateInstaller.get().approveUpdate(pendingUpdateInfo.getUpdateId(), UpdateInfoContract.Approval.APPROVED);
  }

  /**
   * getReadyUpdateInfo runs on the background executor, and UpdateInfoCallback, given this
   * activity, is also run on that executor rather than the main thread.
   */
  private void fetchUpdateInfo(String packageName) {
    Futures.addCallback(
        backgroundExecutor.get().submit(() -> ownershipManager.get().getReadyUpdateInfo(packageName)),
        new UpdateInfoCallback(this),
        backgroundExecutor.get());
  }

  private boolean isUpdateOwnershipNeeded(String packageName) {
    try {
      return ownershipManager.get().isUpdateOwnershipNeeded(packageName);
    } catch (UnsupportedOperationException unusedException) { // NOPMD
      return false;
    }
  }

  /**
   * Per-app resource ids for the two buttons: the Continue drawable, the Not now text colour and
   * the Not now drawable.
   */
  public enum UpdateOwnershipDynamicUI {
    FB4A(
        R.drawable.rounded_corner_fb4a_continue_layout,
        R.color.not_now_text_fb4a,
        R.drawable.rounded_corner_fb4a_not_now_layout),
    IG4A(
        R.drawable.rounded_corner_ig4a_continue_layout,
        R.color.not_now_text_ig4a,
        R.drawable.rounded_corner_ig4a_not_now_layout),
    ;

    private final int mContinueButtonDrawableId;
    private final int mNotNowTextColor;
    private final int mNotNowButtonDrawableId;

    UpdateOwnershipDynamicUI(
        int skipButtonDrawableId, int notNowTextColor, int notNowButtonDrawableId) {
      // The first constructor argument, named skipButtonDrawableId, is stored as the Continue
      // button drawable.
      mContinueButtonDrawableId = skipButtonDrawableId;
      mNotNowTextColor = notNowTextColor;
      mNotNowButtonDrawableId = notNowButtonDrawableId;
    }

    public Integer getContinueButtonDrawableId() {
      return mContinueButtonDrawableId;
    }

    public int getNotNowTextColor() {
      return mNotNowTextColor;
    }

    public int getNotNowButtonDrawableId() {
      return mNotNowButtonDrawableId;
    }
  }

  /**
   * Maps a package name to its styling; any other name, for example "com.example", reports an
   * error and returns null.
   */
  private UpdateOwnershipDynamicUI getDynamicUi(String packageName) {
    UpdateOwnershipDynamicUI ui = null;
    switch (packageName) {
      case "com.facebook.katana":
        ui = UpdateOwnershipDynamicUI.FB4A;
        break;
      case "com.instagram.android":
        ui = UpdateOwnershipDynamicUI.IG4A;
        break;

      default:
        errorReporter
            .get()
            .reportError("FirstPartyDisclaimerActivity", "Unmapped first party package: " + packageName);
    }
    return ui;
  }

  @SuppressLint("CatchGeneralException")
  private void logEvent(String message) {
    try {
      eventLogger.get().bump(message);
    } catch (Exception exception) {
      errorReporter.get().reportException("FirstPartyDisclaimerActivity",
              "First party disclaimer bump failed", exception);
    }
  }

  /*
   * Verifies that the caller is one of the trusted apps.
   *
   * @param intent
   *      The intent with which the activity was started.
   * @param context
   *      Used to verify the caller identity.
   * @param trustedAppChecker
   *      The checker holding the set of trusted apps.
   */
  private boolean isTrustedCaller(
      Intent intent,
      Context context,
      TrustedCallerVerifier trustedAppChecker) {
    // Verify the caller is from one of the trusted apps.
    try {
      // A SecurityException from verification counts as an untrusted caller; other exceptions
      // propagate to initViews.
      return trustedAppChecker.verify(context, intent);
    } catch (SecurityException exception) {
      errorReporter.get().reportException("UpdateOwnershipActivity_TRUSTED_CALLER_CHECK_FAILED",
              "TrustedCaller enforcement failed with exception", exception);
      return false;
    }
  }

  @SuppressLint("DirectOrcaPackageUse")
  private static TrustedCallerVerifier createTrustedAppChecker() {
    TrustedCallerVerifier.Builder builder = TrustedCallerVerifier.newBuilder();

    builder.trustSameSignature();

    builder.trustPackages(AppSignatures.CORE_APPS, ImmutableSet.of("com.facebook.katana", "com.facebook.wakizashi", "com.facebook.orca"));

    builder.trustPackages(AppSignatures.PHOTO_APP, ImmutableSet.of("com.instagram.android"));
    return builder.build();
  }

  @SuppressLint("IntentFlagActivityNewTaskUsage")
  private void launchUpdatedApp(UpdateInfo pendingUpdateInfo) {
    final PackageManager pm = this.getPackageManager();
    if (pm == null) {
      return;
    }

    final Intent intent = pm.getLaunchIntentForPackage(pendingUpdateInfo.getPackageName());
    if (intent == null) {
      return;
    }

    // Start the launched activity on a new task stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    final Bundle options =
            ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), android.R.anim.fade_in, android.R.anim.fade_out)
                    .toBundle();
    IntentLaunchers.getInstance().getTrustedLauncher().launchActivity(intent, options, getApplicationContext());
  }

  /**
   * Only onChanged acts; deleted, created and module-changed events are ignored.
   */
  private class UpdateStateListener implements UpdateInfoListener {
    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> pkgNameScope) {
      handleUpdateInfo(updateInfo);
    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {}

    @Override
    public void onModuleChanged(UpdateInfo updateInfo,
                  UpdateModuleInfo updateInfoChange, Set<String> pkgNameScope) {}

    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType creationType) {}

    /**
     * Acts only on events for the update held in pendingUpdateInfo. The success and rejection
     * branches share resultHandled, so if SUCCESS arrives first, a later rejection code is
     * ignored.
     */
    private void handleUpdateInfo(UpdateInfo updateInfo) {
      if (pendingUpdateInfo == null || updateInfo == null) {
        return;
      }
      // Ignore all updates but the pending one
      if (pendingUpdateInfo.getUpdateId() != updateInfo.getUpdateId()) {
        return;
      }
      if (updateInfo.getState().equals(UpdateInfoContract.UpdateState.SUCCESS) && resultHandled.compareAndSet(false, true)) {
        logEvent("/appmanager/ui/update_ownership_dialog/install_success");

        hideProgressBar();

        final UpdateInfo copyUpdateInfo = updateInfo;
        launchUpdatedApp(copyUpdateInfo);
        finish();
      }

      // 3 means the user rejected the install
      if (updateInfo.getSnapshot().getInstallerErrorCode(0) == 3 &&
          resultHandled.compareAndSet(false, true)) {
        logEvent("/appmanager/ui/update_ownership_dialog/user_rejected_dialog");

        hideProgressBar();
        finish();
      }
    }

    /**
     * INVISIBLE hides the spinner but keeps its space in the layout.
     */
    private void hideProgressBar() {
      ProgressBar progressBar =
              UpdateOwnershipActivity.this.findViewById(R.id.update_ownership_progress_bar);
      if (progressBar != null) {
        progressBar.setVisibility(View.INVISIBLE);
      } else {
        errorReporter.get().reportError(
                "FirstPartyDisclaimerActivity", "Progress bar not found when dismissing");
      }
    }
  }
}
