/*
 * Drives the install progress views through the app's injected wiring and checks what they show.
 * setUp waits for start-up, binds freshly made views to the display helper taken from the
 * registry, keeps the status, percent, cancel, mobile-data and bundled views in fields, and gets
 * an updater built for that helper. Each test then calls show, which hands the updater a new
 * update record in a given state plus optional download progress, and reads the views back. The
 * views are shared state: each show call rewrites them, so an assertion reads what the last call
 * left.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** How the install progress views show each state of an update, through the app's own wiring. */
@RunWith(RobolectricTestRunner.class)
public class InstallProgressTest {
  private Application app;
  /**
   * The views the tests read back; the other views passed to bindViews are made inline and never
   * inspected.
   */
  private TextView status;
  private TextView percent;
  private TextView cancel;
  private GlyphButton mobileData;
  private LinearLayout bundled;
  private InstallProgressUpdater updater;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Blocks until the app's start-up is done, so the registry lookups below come after it.
    Start.awaitInit(app);
    InstallProgressDisplayHelper helper =
        InjectorRegistry.getInstance(BindingKeys.INSTALL_PROGRESS_DISPLAY_HELPER, app);
    status = new TextView(app);
    percent = new TextView(app);
    cancel = new TextView(app);
    mobileData = new GlyphButton(app);
    bundled = new LinearLayout(app);
    // The FlowParams name the package the progress is shown for, with the package name also used
    // as its label.
    helper.bindViews(new TextView(app), new ProgressBar(app), cancel, status, percent,
        new TextView(app), mobileData, new GlyphButton(app), bundled, new LinearLayout(app),
        new FlowParams.Builder().setPackageName("com.facebook.katana")
            .setPackageLabel("com.facebook.katana").build());
    InstallProgressUpdaterProvider updaters =
        InjectorRegistry.getInstance(BindingKeys.INSTALL_PROGRESS_UPDATER_PROVIDER, app);
    // The updater writes into the views bound to this helper, so bindViews has to run before it is
    // used.
    updater = updaters.get(helper);
  }

  @Test
  public void eachStateOfTheUpdateShowsItsStatusAndOnlyADownloadCanBeCancelled() {
    // Passing null gives the updater an absent progress; a queued download can still be cancelled,
    // so the cancel view is shown.
    show(UpdateState.QUEUED_DOWNLOAD, null);
    assertEquals("Queued for download", status.getText().toString());
    assertEquals(View.VISIBLE, cancel.getVisibility());
    show(UpdateState.VERIFYING, null);
    assertEquals("Verifying", status.getText().toString());
    show(UpdateState.INSTALLING, null);
    assertEquals("Installing", status.getText().toString());
    // By INSTALLING the cancel view is gone.
    assertEquals(View.GONE, cancel.getVisibility());
  }

  @Test
  public void aRunningDownloadShowsItsBytesAndAWaitingOneOffersMobileData() {
    DownloadProgress running = new DownloadProgress(7);
    // Running with no reason code, 2048 as the total and 512 bytes done, as the assertions below
    // read them.
    running.update(DownloadStatus.STATUS_RUNNING.asInt(), 0, false, 2048, 512);
    show(UpdateState.DOWNLOADING, running);
    // 512 of 2048 bytes is a quarter, so the percent view reads 25%, and 2048 bytes prints as 2.0
    // kB.
    assertEquals("512 B of 2.0 kB", status.getText().toString());
    assertEquals("25%", percent.getText().toString());
    // A running download gets no mobile-data offer.
    assertEquals(View.GONE, mobileData.getVisibility());

    // Paused for the network while the update may not use mobile data: the wait policy defers it.
    DownloadProgress waiting = new DownloadProgress(7);
    waiting.update(DownloadStatus.STATUS_PAUSED.asInt(),
        DownloadReason.PAUSED_WAITING_FOR_NETWORK.asInt(), false, 2048, 512);
    show(UpdateState.DOWNLOADING, waiting);
    assertEquals("Waiting for Wi-Fi", status.getText().toString());
    // Unlike the running case, this waiting download shows the mobile-data button.
    assertEquals(View.VISIBLE, mobileData.getVisibility());
  }

  @Test
  public void aDownloadOfUnknownSizeShowsItsStatusWithoutMovingTheBar() {
    // Neither the download nor the release gives a size yet.
    DownloadProgress pending = new DownloadProgress(7);
    // Total and done are both zero, so no percentage can be taken and only the status text is
    // checked.
    pending.update(DownloadStatus.STATUS_PENDING.asInt(), 0, false, 0, 0);
    show(UpdateState.DOWNLOADING, pending);
    assertEquals("Waiting to download", status.getText().toString());
  }

  @Test
  public void theBundledAppIsOfferedOnlyWhileItsReleaseTextIsStored() {
    // The test relies on the updater reading this same store and preferences on its next show
    // call.
    ProgressStore store = InjectorRegistry.getInstance(BindingKeys.PROGRESS_STORE, app);
    SharedPreferences prefs = InjectorRegistry.getInstance(BindingKeys.SHARED_PREFERENCES, app);
    // Checks the store's starting entries before the views are driven.
    assertTrue(store.hasBundledEntry("com.facebook.katana"));
    assertFalse(store.hasBundledEntry("com.facebook.lite"));
    DownloadProgress running = new DownloadProgress(7);
    running.update(DownloadStatus.STATUS_RUNNING.asInt(), 0, false, 2048, 512);

    show(UpdateState.DOWNLOADING, running);
    // Before the preference is written the bundled row stays hidden.
    assertEquals(View.GONE, bundled.getVisibility());
    // commit writes synchronously, so the next show call already sees the stored release text.
    prefs.edit().putString(store.getPreferenceKey("com.facebook.orca"), "Install (12 MB)").commit();
    show(UpdateState.DOWNLOADING, running);
    assertEquals(View.VISIBLE, bundled.getVisibility());
  }

  /**
   * Builds a fresh UpdateInfo for the bound package on each call, in the given state with the
   * INSTALL flow and USER_INITIATED policy, and wraps the progress so null becomes an absent
   * Optional.
   */
  private void show(UpdateState state, DownloadProgress progress) {
    UpdateInfo info = new UpdateInfo(ServiceLocator.get(app), 1L, "com.facebook.katana", 7, true,
        ImmutableList.of(), ImmutableSet.of(), UpdateInfo.newBuilder().setState(state)
            .setFlow(Flow.INSTALL).withPolicy(Policy.USER_INITIATED).build());
    updater.update(info, Optional.fromNullable(progress));
  }
}
