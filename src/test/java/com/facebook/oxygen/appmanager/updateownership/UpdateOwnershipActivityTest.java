/*
 * Drives UpdateOwnershipActivity under Robolectric against a fake package manager, checking which
 * callers it keeps open and what its buttons do. setUp waits for app startup, leaves restricted
 * mode, signs this app with OURS, and installs com.facebook.katana signed the same way with a
 * recorded install source. openFrom sets the calling package before the activity is created, and
 * install and sign build the fake packages. The continue test writes an update record off the main
 * thread and polls the activity's isUpdateReady before clicking. It then looks in the work list
 * kept by the QueuedWorkScheduler shadow for the approval request.
 */
package com.facebook.oxygen.appmanager.updateownership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.widget.TextView;
import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import start.Start;

/**
 * The consent screen asks a trusted caller to hand its updates to the app manager, and closes for
 * any other caller; "not now" closes it without touching the update, continue approves the
 * ready update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class UpdateOwnershipActivityTest {
  /**
   * Certificate given to this app and to the accepted caller. The rejected caller in these tests
   * differs from the accepted one only by carrying a different certificate here.
   */
  private static final Signature OURS = new Signature("0a0b0c");
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Waited on before any injector lookup, so the tests use the app's own bindings.
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // This app's own signing info is set too, so any comparison between caller and this app sees
    // OURS on both sides.
    sign(app.getPackageName(), OURS);
    install("com.facebook.katana", OURS);
    // Records the store package as the caller's installer, initiator and update owner. This is the
    // same install-source setup the provider test uses.
    shadowOf(app.getPackageManager()).setInstallSourceInfo(
        "com.facebook.katana", "com.android.vending", null, null, "com.android.vending",
        "com.android.vending", 0);
  }

  @Test
  public void trustedCallerIsAskedForConsentAndNotNowCloses() {
    UpdateOwnershipActivity activity = openFrom("com.facebook.katana");

    // Still open after setup, so the caller passed whatever check the activity runs while it is
    // created.
    assertFalse(activity.isFinishing());
    String title = ((TextView) activity.findViewById(R.id.update_ownership_title)).getText().toString();
    // The title is passed as the assertion message so a failing run shows the actual text.
    assertTrue(title, title.startsWith("Updates for "));
    // performClick runs the click listener synchronously, so the finishing state can be read right
    // after.
    activity.findViewById(R.id.update_ownership_not_now_button).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void continueApprovesTheReadyUpdate() throws Exception {
    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    // The record is for version 2 of the caller, in WAITING_APPROVAL with explicit-approval
    // policy. It is written through the scheduler's offMainThread helper, and its id is kept for
    // the checks below.
    long updateId = QueuedWorkScheduler.offMainThread(() -> store.createInfo("com.facebook.katana", 2,
        ImmutableList.of(), ImmutableSet.of(),
        UpdateInfo.newBuilder().setStateAndTs(UpdateState.WAITING_APPROVAL, 0).setFlow(Flow.UPDATE)
            .withPolicy(Policy.EXPLICIT_APPROVAL).build())).getUpdateId();
    UpdateOwnershipActivity activity = openFrom("com.facebook.katana");
    // Polls at most 100 × 50 ms = 5 s and stops as soon as isUpdateReady turns true. If it never
    // does, the click still happens and the assertions below fail.
    for (int i = 0; i < 100 && !activity.isUpdateReady; i++) {
      Thread.sleep(50);
    }

    activity.findViewById(R.id.update_ownership_continue_button).performClick();

    // The activity's pending update must be the record created above, not some other one.
    assertEquals(updateId, activity.pendingUpdateInfo.getUpdateId());
    // The work list is read under its own lock because queued work may be added from other
    // threads. The -1 default means an item with no update_id extra never equals the created id.
    synchronized (QueuedWorkScheduler.work) {
      assertTrue(QueuedWorkScheduler.work.stream()
          .map(item -> item.getIntent())
          .anyMatch(work -> "approve_update".equals(work.getAction())
              && work.getLongExtra("update_id", -1) == updateId));
    }
  }

  @Test
  public void callerSignedOtherwiseIsTurnedAway() {
    // Same system flag and preload metadata as the accepted caller; only the signing certificate
    // differs.
    install("com.example.other", new Signature("0d0e0f"));

    // The activity finishes already during setup for this caller.
    assertTrue(openFrom("com.example.other").isFinishing());
  }

  /**
   * The calling package is set on the shadow before setup(), because setup() runs create, start
   * and resume and the activity reads its caller during them.
   */
  private UpdateOwnershipActivity openFrom(String caller) {
    ActivityController<UpdateOwnershipActivity> controller =
        Robolectric.buildActivity(UpdateOwnershipActivity.class);
    shadowOf(controller.get()).setCallingPackage(caller);
    return controller.setup().get();
  }

  /** A preloaded family app; its signing certificate is the one the caller check reads. */
  private void install(String packageName, Signature signature) {
    // Builds a system package marked with preloaded-stub metadata. Its signatures field always
    // holds the first FIRST_PARTY_SIGNATURES entry, while signingInfo gets the given certificate
    // through sign().
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = 1;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    info.signatures = new Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(info);
    // Must follow installPackage, since sign() looks up the installed PackageInfo by name in order
    // to change it.
    sign(packageName, signature);
  }

  /**
   * Replaces signingInfo on the shadow's stored PackageInfo. Later package lookups then report
   * just the one given certificate.
   */
  private void sign(String packageName, Signature signature) {
    SigningInfo signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {signature});
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signingInfo =
        signingInfo;
  }
}
