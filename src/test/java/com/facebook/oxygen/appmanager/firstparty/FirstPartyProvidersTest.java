/*
 * Calls several first-party content providers through the ContentResolver with the calling uid set
 * to an installed package. install registers a package with a uid and one signature and returns
 * its name, and callAs looks that uid up and sets it as the Binder caller. Each test checks that a
 * caller with a trusted signature gets an answer and that a caller signed with OTHER is refused.
 * Depending on the provider, refusal is an exception, a zero row count or an exception bundle.
 * leaveRestrictedMode records terms acceptance and idles the main looper so work posted by the
 * acceptance runs before the test asserts.
 */
package com.facebook.oxygen.appmanager.firstparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.firstparty.crashreporter.data.AddedDataStorage;
import com.facebook.oxygen.appmanager.firstparty.tos.ShouldAcceptTos;
import com.facebook.oxygen.appmanager.firstparty.tos.TosManager;
import com.facebook.oxygen.appmanager.firstparty.tos.TosSubsystem;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.util.digest.HashUtil;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import start.Start;

/**
 * The first-party providers as other apps call them: a caller signed with a certificate the app's
 * configuration trusts passes, any other is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstPartyProvidersTest {
  private static final Uri CRASH_DATA =
      Uri.parse("content://com.facebook.appmanager.firstparty.crashreporter/crashdata");
  private static final Uri AUTO_UPDATES =
      Uri.parse("content://com.facebook.appmanager.thirdparty.settings/auto_updates_enabled");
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
  public void crashReporterStoresTheSessionOfAVerifiedCallerOnly() {
    Signature trusted = SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next();
    callAs(install("com.facebook.katana", 10100, trusted));

    // A verified caller's crash data is stored, and update reports one row.
    assertEquals(1, (int) onBinderThread(
        () -> resolver.update(CRASH_DATA, crashData("main", "ab-12", 90000000L), null, null)));
    AddedDataStorage storage = InjectorRegistry.getInstance(BindingKeys.addedDataStorage, app);
    // Stored entries are found by package, the Base64 SHA-1 of the signature bytes, and process
    // name.
    String signatureHash = HashUtil.sha1Base64(trusted.toByteArray());
    assertEquals("ab-12", onBinderThread(
        () -> storage.findEntry("com.facebook.katana", signatureHash, "main").aslSessionId));

    callAs(install("com.example.other", 10101, OTHER));
    // An untrusted caller gets a zero row count rather than an exception, and nothing is stored
    // for it.
    assertEquals(0, (int) onBinderThread(
        () -> resolver.update(CRASH_DATA, crashData("other", "cd-34", 1000L), null, null)));
    assertNull(onBinderThread(() -> storage.findEntry(
        "com.example.other", HashUtil.sha1Base64(OTHER.toByteArray()), "other")));
  }

  @Test
  public void crashReporterRejectsBadValuesOfAVerifiedCaller() {
    callAs(install("com.facebook.katana", 10100, SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()));

    // A session id with characters that are not hex is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> resolver.update(CRASH_DATA, crashData("main", "not hex!", 1000L), null, null));
    // A negative ttl is rejected too, even with a valid session id.
    assertThrows(IllegalArgumentException.class,
        () -> resolver.update(CRASH_DATA, crashData("main", "ab", -1L), null, null));
    // The crash data URI takes writes only; queries are unsupported.
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.query(CRASH_DATA, null, null, null, null));
  }

  @Test
  public void thirdPartySettingsAnswerTheApiCallerAndRefuseOthers() {
    // This provider admits the app's primary signature.
    callAs(install("com.facebook.katana", 10100, AppSignatures.primarySignature));
    try (Cursor cursor = resolver.query(AUTO_UPDATES, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // The feature's gatekeeper is off on a fresh device.
      assertEquals(0, cursor.getInt(0));
    }

    callAs(install("com.example.other", 10101, OTHER));
    // Here refusal is a thrown SecurityException.
    assertThrows(SecurityException.class, () -> resolver.query(AUTO_UPDATES, null, null, null, null));
  }

  @Test
  public void cellularConsentIsToldToAVerifiedCallerOnly() {
    Uri provider = Uri.parse("content://com.facebook.appmanager.updatesovercellular");
    leaveRestrictedMode();
    callAs(install("com.facebook.katana", 10100, SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()));
    Bundle answer = onBinderThread(() -> resolver.call(provider, "updates", null, null));
    // A trusted caller gets no exception bundle.
    assertNull(answer.getBundle("exception"));
    // No consent was given, and no update is known for the caller.
    assertFalse(answer.getBoolean("is_preference_allowed_by_user", true));
    assertFalse(answer.containsKey("latest_version_available"));

    callAs(install("com.example.other", 10101, OTHER));
    // This provider reports refusal inside the answer bundle under exception instead of throwing
    // it.
    assertNotNull(onBinderThread(() -> resolver.call(provider, "updates", null, null))
        .getBundle("exception"));
  }

  @Test
  public void crossAppQeServesKnownParametersToTheFamilyOnly() {
    Uri base = Uri.parse("content://com.facebook.appmanager.firstparty.xapp_qe/qe_parameter_identifier_arg");
    // After the base, the path names the parameter, then the should_log_exposure_arg value, here
    // false.
    Uri known = Uri.withAppendedPath(base, "X_APP_QE_PARAMETER_LONG_STUB/should_log_exposure_arg/false");
    callAs(install("com.facebook.katana", 10100, SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()));
    try (Cursor cursor = resolver.query(known, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // The stub parameter reads as 0 in the first column.
      assertEquals(0L, cursor.getLong(0));
    }
    // An unknown parameter name is rejected rather than answered with a default.
    assertThrows(IllegalArgumentException.class, () -> resolver.query(
        Uri.withAppendedPath(base, "NO_SUCH_PARAMETER/should_log_exposure_arg/true"),
        null, null, null, null));

    callAs(install("com.example.other", 10101, OTHER));
    assertThrows(SecurityException.class, () -> resolver.query(known, null, null, null, null));
  }

  @Test
  public void tosAcceptedByAFirstPartyAppLeavesRestrictedModeAndDropsTheFlags() {
    TosManager tos = InjectorRegistry.getInstance(BindingKeys.TOS_MANAGER, app);
    RestrictedModeController restrictedMode =
        InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app);
    ComponentName shouldAcceptTos = new ComponentName(app, ShouldAcceptTos.class);
    // Before acceptance the controller is restricted while the TOS manager already reports
    // unrestricted, and the ShouldAcceptTos component is enabled.
    assertTrue(restrictedMode.isRestricted());
    assertTrue(tos.isUnrestricted());
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        app.getPackageManager().getComponentEnabledSetting(shouldAcceptTos));

    leaveRestrictedMode();

    assertFalse(restrictedMode.isRestricted());
    // Acceptance disables the ShouldAcceptTos component as well as leaving restricted mode.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        app.getPackageManager().getComponentEnabledSetting(shouldAcceptTos));
  }

  private void leaveRestrictedMode() {
    TosManager tos = InjectorRegistry.getInstance(BindingKeys.TOS_MANAGER, app);
    tos.recordAcceptance(TosSubsystem.FIRSTPARTY_ACTIVE, "com.facebook.katana");
    // Idling the main looper runs work the acceptance posted there, so callers can assert right
    // after this returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String install(String packageName, int uid, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = uid;
    info.signatures = new Signature[] {signature};
    shadowOf(app.getPackageManager()).installPackage(info);
    shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    // Returning the name lets callAs(install(...)) install a package and switch to it as the
    // caller in one step.
    return packageName;
  }

  private void callAs(String packageName) {
    try {
      // The uid comes from the package that install registered; an unknown package fails the test
      // with AssertionError.
      int uid = app.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.uid;
      ShadowBinder.setCallingUid(uid);
      ShadowBinder.setCallingPid(4242);
    } catch (PackageManager.NameNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Provider calls from other apps arrive on a binder thread, where the database may be used. */
  private static <T> T onBinderThread(Callable<T> call) {
    try {
      // Runtime exceptions thrown by the provider come out unchanged; other causes and interrupts
      // become AssertionError.
      return Executors.newSingleThreadExecutor().submit(call).get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new AssertionError(e);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Builds the values the crash reporter provider reads: process name, session id and time to
   * live.
   */
  private static ContentValues crashData(String process, String session, long ttl) {
    ContentValues values = new ContentValues();
    values.put("process_name", process);
    values.put("asl_session_id", session);
    values.put("ttl", ttl);
    return values;
  }
}
