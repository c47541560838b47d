/*
 * Calls the first-party settings and direct install providers through the app's ContentResolver as
 * if from another app. callAs installs a package with a given uid and signature and sets the
 * Binder calling uid and pid. onBinderThread runs each call on a separate thread and rethrows the
 * provider's runtime exceptions unchanged. The tests cover reading and updating a caller's own
 * auto-update row, refusals for other rows and untrusted signatures, one alarm per forced sync
 * request, and the direct install API that a partner id turns on.
 */
package com.facebook.oxygen.appmanager.firstparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.signatures.SignatureSets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;
import start.Start;

/** The first-party settings and direct install APIs, as other apps call them. */
@RunWith(RobolectricTestRunner.class)
public class FirstPartyApiTest {
  private static final Uri SETTINGS = Uri.parse("content://com.facebook.appmanager.firstparty.settings");
  private static final Uri NEKO_DIRECT = Uri.parse("content://com.facebook.appmanager.nekodirect");
  /**
   * A signature used for callers that the providers are expected to refuse.
   */
  private static final Signature OTHER = new Signature("0badc0de");

  private Application app;
  private ContentResolver resolver;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    resolver = app.getContentResolver();
  }

  @Test
  public void firstPartyAppReadsAndChangesItsOwnSettings() {
    callAs("com.facebook.katana", 10100, SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next());
    Uri own = Uri.withAppendedPath(SETTINGS, "package/com.facebook.katana");

    // The caller's own row starts with auto updates on.
    assertEquals(1, readAutoUpdates(own));
    ContentValues values = new ContentValues();
    values.put("auto_updates", 0);
    // update reports one changed row.
    assertEquals(1, (int) onBinderThread(() -> resolver.update(own, values, null, null)));
    assertEquals(0, readAutoUpdates(own));

    // Another app's row, or one named by signature, is not for this caller.
    assertThrows(SecurityException.class, () -> onBinderThread(() -> resolver.query(
        Uri.withAppendedPath(SETTINGS, "package/com.facebook.orca"), null, null, null, null)));
    assertThrows(SecurityException.class, () -> onBinderThread(() -> resolver.query(
        own.buildUpon().appendQueryParameter("signature", "x").build(), null, null, null, null)));
  }

  @Test
  public void settingsRefuseAnAppWithoutAFirstPartySignature() {
    callAs("com.example.other", 10101, OTHER);
    assertThrows(SecurityException.class, () -> onBinderThread(() -> resolver.query(
        Uri.withAppendedPath(SETTINGS, "package/com.example.other"), null, null, null, null)));
  }

  @Test
  public void forcedSyncIsScheduledOncePerRequest() {
    callAs("com.facebook.katana", 10100, SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next());
    Bundle request = new Bundle();
    request.putString("request_id", "r-1");
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // The count is taken before the calls, so alarms already set during app start do not affect
    // the comparison.
    int before = shadowOf(alarms).getScheduledAlarms().size();

    onBinderThread(() -> resolver.call(SETTINGS, "force_sync_check", null, request));
    // A second call with the same request_id must not schedule another alarm.
    onBinderThread(() -> resolver.call(SETTINGS, "force_sync_check", null, request));

    assertEquals(before + 1, shadowOf(alarms).getScheduledAlarms().size());
    // A request without request_id is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> onBinderThread(() -> resolver.call(SETTINGS, "force_sync_check", null, new Bundle())));
  }

  @Test
  public void directInstallApiServesTheTrustedCallerOnceEnabledForThePartner() {
    callAs("com.facebook.katana", 10100, AppSignatures.primarySignature);
    Bundle noUpdate = new Bundle();
    noUpdate.putLong("update_id", 42L);
    // Off by default.
    assertThrows(UnsupportedOperationException.class,
        () -> onBinderThread(() -> resolver.call(NEKO_DIRECT, "cancel", null, noUpdate)));

    // Setting this partner id and clearing the cached factory settings is what turns the API on in
    // this test.
    ShadowSystemProperties.override("ro.facebook.partnerid", PartnerId.BUILDING8.getId());
    ((FactorySettingsStorage) InjectorRegistry.getInstance(BindingKeys.FACTORY_SETTINGS_STORAGE, app))
        .clearCache();
    Bundle answer = onBinderThread(() -> resolver.call(NEKO_DIRECT, "cancel", null, noUpdate));
    // An unknown update is not cancelled.
    assertFalse(answer.containsKey("exception"));
    // The default of true means a missing result key fails this check just as a true value would.
    assertFalse(answer.getBoolean("result", true));
    try (Cursor updates = onBinderThread(() -> resolver.query(
        Uri.withAppendedPath(NEKO_DIRECT, "update"), null, null, null, null))) {
      // The update list answers with an empty cursor rather than null.
      assertNotNull(updates);
      assertFalse(updates.moveToFirst());
    }

    callAs("com.example.other", 10101, OTHER);
    // Even with the API on, a caller with an untrusted signature is refused.
    assertThrows(SecurityException.class,
        () -> onBinderThread(() -> resolver.call(NEKO_DIRECT, "cancel", null, noUpdate)));
  }

  private int readAutoUpdates(Uri uri) {
    return onBinderThread(() -> {
      try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
        // An empty cursor fails here rather than later in getInt.
        assertTrue(cursor.moveToFirst());
        // getColumnIndexOrThrow throws if the provider does not return an auto_updates column.
        return cursor.getInt(cursor.getColumnIndexOrThrow("auto_updates"));
      }
    });
  }

  private void callAs(String packageName, int uid, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = uid;
    info.signatures = new Signature[] {signature};
    shadowOf(app.getPackageManager()).installPackage(info);
    shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    // The provider's caller checks read this uid, which setPackagesForUid maps to the package and
    // signature installed above.
    ShadowBinder.setCallingUid(uid);
    ShadowBinder.setCallingPid(4242);
  }

  /** Calls from other apps arrive on a binder thread. */
  private static <T> T onBinderThread(Callable<T> call) {
    try {
      // Declaring no checked exceptions lets this be used both inside assertThrows lambdas and in
      // plain assignments.
      return Executors.newSingleThreadExecutor().submit(call).get();
    } catch (ExecutionException e) {
      // Runtime exceptions from the provider are rethrown as they are, so assertThrows sees the
      // real type; any other cause, or an interrupt, fails the test as AssertionError.
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new AssertionError(e);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
