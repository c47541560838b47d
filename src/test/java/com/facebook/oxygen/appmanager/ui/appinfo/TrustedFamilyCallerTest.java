/*
 * Checks the trusted-caller redirect against three callers: katana signed with a family key, orca
 * signed with another key, and a non-family package signed with the family key. Only the first
 * gets the app info screen started. This app's own package gets a key different from katana's
 * family key, yet katana is still trusted. install sets only SigningInfo here and gives the
 * PackageInfo no signatures array.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import com.facebook.oxygen.common.signatures.SignatureSets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import start.Start;

/** A family app signed with a family key is a trusted caller; other keys and other apps are not. */
@RunWith(RobolectricTestRunner.class)
public class TrustedFamilyCallerTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void onlyAFamilyAppSignedWithAFamilyKeyIsTrusted() {
    // The first key the family set iterates to serves as "the family key" throughout this test.
    Signature family = SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next();
    install(app.getPackageName(), new Signature("0a0b0c"));
    install("com.facebook.katana", family);
    // Orca has a family package name but is signed with a key other than the family key used
    // above.
    install("com.facebook.orca", new Signature("0d0e0f"));
    // The family key on a package outside the family is not enough for trust.
    install("com.example.other", family);

    Intent started = shadowOf(redirectFrom("com.facebook.katana")).getNextStartedActivity();
    assertEquals(AppInfoActivity.class.getName(), started.getComponent().getClassName());
    // null means the redirect started nothing for that caller.
    assertNull(shadowOf(redirectFrom("com.facebook.orca")).getNextStartedActivity());
    assertNull(shadowOf(redirectFrom("com.example.other")).getNextStartedActivity());
  }

  private TrustedCallerAppInfoRedirectActivity redirectFrom(String caller) {
    ActivityController<TrustedCallerAppInfoRedirectActivity> controller =
        Robolectric.buildActivity(TrustedCallerAppInfoRedirectActivity.class,
            new Intent().putExtra("package_name", "com.example.app"));
    // The calling package must be set before create so that create's decision uses it.
    shadowOf(controller.get()).setCallingPackage(caller);
    return controller.create().get();
  }

  private void install(String packageName, Signature signature) {
    // This app's package is already installed, so only its signing info is replaced.
    if (!packageName.equals(app.getPackageName())) {
      PackageInfo info = new PackageInfo();
      info.packageName = packageName;
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = packageName;
      // Unlike AppInfoScreensTest, no signatures array is set, so the key reaches the record only
      // through the signing info below.
      shadowOf(app.getPackageManager()).installPackage(info);
    }
    SigningInfo signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {signature});
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signingInfo =
        signingInfo;
  }
}
