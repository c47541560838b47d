/*
 * Runs the installer audit reporter end to end against AuditData, a test provider registered as
 * the installer's audit provider. The test turns the counter operations flag on. It installs
 * "android" and the installer with one shared signature, sets feature bit 8 in the installer's
 * metadata and creates AuditData under the installer's audit authority. The reporter runs on a
 * worker thread, and both loopers are drained before the counters store is read, also off the main
 * thread. The expected results are: the non-zero counter stored under /audit, the zero counter
 * left out, and the same counter written back to AuditData as a reset.
 */
package com.facebook.oxygen.appmanager.installer.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.preloads.sdk.audit.contract.AuditDataContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.counters.model.CounterValue;
import com.facebook.preloads.platform.common.counters.model.CountersSnapshot;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

/**
 * The installer's audit counters, read from its platform-signed audit provider, go to the counters
 * store under /audit and are reset in the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerAuditTest {
  /**
   * Static so that the provider instance Robolectric builds can hand its update() values back to
   * the test. It stays null until a reset arrives.
   */
  static ContentValues reset;

  @Test
  public void theInstallersCountersAreCountedAndReset() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_counter_operations", TriState.YES);
    // Giving "android" and the installer matching signatures makes the audit provider
    // platform-signed, which the reporter requires.
    Signature platform = new Signature("0a0b0c");
    PackageInfo android = new PackageInfo();
    android.packageName = "android";
    android.signatures = new Signature[] {platform};
    shadowOf(app.getPackageManager()).installPackage(android);
    ProviderInfo provider = new ProviderInfo();
    // The contract derives the authority from the installer's package name, so the reporter
    // reaches this provider through that name.
    provider.authority = AuditDataContract.getProviderAuthority(SdkConstants.INSTALLER_PACKAGE);
    provider.packageName = SdkConstants.INSTALLER_PACKAGE;
    provider.name = AuditData.class.getName();
    PackageInfo installer = new PackageInfo();
    installer.packageName = SdkConstants.INSTALLER_PACKAGE;
    installer.signatures = new Signature[] {platform};
    installer.applicationInfo = new ApplicationInfo();
    installer.applicationInfo.packageName = SdkConstants.INSTALLER_PACKAGE;
    installer.applicationInfo.metaData = new Bundle();
    // The installer declares feature 8, its audit data.
    installer.applicationInfo.metaData.putInt("installer_features", 1 << 8);
    // Listing the provider on the PackageInfo lets the package manager map the authority to the
    // installer package.
    installer.providers = new ProviderInfo[] {provider};
    shadowOf(app.getPackageManager()).installPackage(installer);
    // Creates AuditData with this ProviderInfo, so resolver calls to the audit authority reach it.
    Robolectric.buildContentProvider(AuditData.class).create(provider);

    AuditReporter reporter = InjectorRegistry.getInstance(BindingKeys.INSTALLER_AUDIT_REPORTER, app);
    // Run through background(), which waits on get(), so any exception thrown by run() fails the
    // test.
    background(() -> {
      reporter.run();
      return null;
    });
    // Advances the main looper by 500 ms of fake time and then drains the non-UI looper, so work
    // the reporter queued on either one runs before the store is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    shadowOf((Looper) InjectorRegistry.getInstance(BindingKeys.nonUiLooper, app)).idle();

    // The store is also read through background(), off the main thread.
    CountersSnapshot counters = background(
        () -> ((CountersStore) InjectorRegistry.getInstance(BindingKeys.COUNTERS_STORE, app)).getCounters());
    // The provider's count of 3 for /install/success is stored under the /audit prefix.
    assertEquals(CounterValue.of(3, 3), counters.getCounter("/audit/install/success"));
    // The row whose value is 0 is never written to the store.
    assertFalse(counters.getNames().contains("/audit/install/none"));
    // The reset carries the reported count under the provider's own operation name, without the
    // /audit prefix.
    assertEquals(3, (int) reset.getAsInteger("/install/success"));
  }

  private static <T> T background(Callable<T> work) throws Exception {
    // Blocks until the work finishes. An exception thrown inside comes back wrapped in
    // ExecutionException.
    return Executors.newSingleThreadExecutor().submit(work).get();
  }

  /** The installer's audit data: its counters, and the reset of those reported. */
  public static class AuditData extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Two columns, operation name and count, with one row per counter.
      MatrixCursor counters = new MatrixCursor(new String[] {"operation", "value"});
      counters.addRow(new Object[] {"/install/success", 3});
      counters.addRow(new Object[] {"/install/none", 0});
      return counters;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      // Keeps the values for the test's assertion and reports one updated row per key.
      reset = values;
      return values.size();
    }

    @Override
    public boolean onCreate() {
      // Returning true tells the framework that creation succeeded.
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }
  }
}
