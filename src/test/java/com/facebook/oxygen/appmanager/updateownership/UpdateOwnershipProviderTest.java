/*
 * Calls UpdateOwnershipProvider through the content resolver, as another app would. setUp waits
 * for startup, records terms acceptance for com.facebook.katana and drains the main looper so work
 * posted by that acceptance runs first. callAs installs that package under uid 10100 with one
 * signature and a store install source, then makes 10100 the binder calling uid. call invokes a
 * provider method from a separate thread and returns its Bundle.
 */
package com.facebook.oxygen.appmanager.updateownership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.firstparty.tos.TosManager;
import com.facebook.oxygen.appmanager.firstparty.tos.TosSubsystem;
import com.facebook.oxygen.common.signatures.SignatureSets;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import start.Start;

/**
 * The update-ownership calls as a first-party app makes them: a caller signed with a trusted
 * certificate learns who owns its updates and gets the preparation started; any other caller gets
 * the exception bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateOwnershipProviderTest {
  /**
   * Authority URI the provider calls go to; the method name chooses the operation.
   */
  private static final Uri OWNERSHIP = Uri.parse("content://com.facebook.appmanager.updateownership");
  /**
   * Used both as the caller's recorded installer and as the owner the provider is expected to
   * report.
   */
  private static final String STORE = "com.android.vending";

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    TosManager tos = InjectorRegistry.getInstance(BindingKeys.TOS_MANAGER, app);
    tos.recordAcceptance(TosSubsystem.FIRSTPARTY_ACTIVE, "com.facebook.katana");
    // Runs whatever the terms acceptance posted to the main looper before any test call.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void trustedCallerOwnedByAStoreIsToldAndPreparationStarts() throws Exception {
    // The first entry of the first-party signature set, which the provider must accept.
    callAs(SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next());

    Bundle result = call("check_and_generate_update_ownership_intent_if_needed");

    assertTrue(result.getBoolean("are_app_updates_owned"));
    assertEquals(STORE, result.getString("app_update_owner_package_name"));
    assertTrue(result.getBoolean("update_ownership_needed"));
    // Preparation has only been started here, so the release flow is expected not to be ready yet.
    assertFalse(result.getBoolean("update_ownership_release_flow_ready"));
    assertTrue(result.getBoolean("update_ownership_preparation_started"));
  }

  @Test
  public void callerOfAnotherSignatureGetsTheException() throws Exception {
    callAs(new Signature("0badc0de"));

    Bundle result = call("check_ownership");

    // A refused call carries an exception bundle and none of the ownership keys, so the check
    // never produced a result.
    assertNotNull(result.getBundle("exception"));
    assertFalse(result.containsKey("update_ownership_needed"));
  }

  private void callAs(Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.facebook.katana";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    // The same uid 10100 ties together the package's uid, the uid-to-package mapping and the
    // binder calling uid.
    info.applicationInfo.uid = 10100;
    info.signatures = new Signature[] {signature};
    shadowOf(app.getPackageManager()).installPackage(info);
    // Lets the provider turn the binder calling uid back into a package name.
    shadowOf(app.getPackageManager()).setPackagesForUid(10100, info.packageName);
    shadowOf(app.getPackageManager())
        .setInstallSourceInfo(info.packageName, STORE, null, null, STORE, STORE, 0);
    // Set before call(), so the provider sees 10100 as its caller.
    ShadowBinder.setCallingUid(10100);
  }

  /** Calls from other apps arrive on a binder thread. */
  private Bundle call(String method) throws Exception {
    // A fresh single-thread executor per call. get() blocks until the call returns and rethrows
    // its failure wrapped in ExecutionException.
    return Executors.newSingleThreadExecutor()
        .submit(() -> app.getContentResolver().call(OWNERSHIP, method, null, null))
        .get();
  }
}
