/*
 * Drives the device-info screen and its content provider under Robolectric. Screen tests read
 * DeviceInfoActivity's text as built, and again after the app is given the family signature and
 * the SDK package is installed. Provider tests call GET_ACTIVITY and check three answers: the
 * returned PendingIntent, the refusal of a caller whose uid maps to another package, and the empty
 * answer once the feature flag is off.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.build.SignatureTypeDetector;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import start.Start;

/** Device info runs its preload and partner checks only on the family's signed build. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
  private static final Uri PROVIDER = Uri.parse("content://com.facebook.appmanager.deviceinfo");
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void anUnsignedBuildIsNotSupported() {
    // No signature or package is set up here, and the assertion searches the flattened text of the
    // whole window.
    DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
    assertTrue(texts(screen.getWindow().getDecorView()).contains("Device not supported: 3"));
  }

  @Test
  public void theFamilyBuildRunsItsPreloadAndPartnerChecks() throws Exception {
    Signature family = SignatureSets.NEW_SIGNATURE;
    // The signatures of the app's own package info are replaced in place. detectSignatureType has
    // to run after that, or it would read the old ones.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .signatures = new Signature[] {family};
    SignatureTypeDetector.detectSignatureType(app);
    // The SDK package gets the same family signature, under uid 10123.
    install(SdkConstants.PACKAGE_NAME, 10123, family);

    DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
    ListView list = screen.findViewById(com.facebook.R.id.list);
    View progress = screen.findViewById(com.facebook.R.id.progress_bar);
    // The checks finish after setup returns. Each round idles the main looper and sleeps 20 ms,
    // and the loop stops once the progress bar is hidden or after 200 rounds.
    for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    StringBuilder rows = new StringBuilder();
    // Each row's view is built fresh with no view to reuse, and its text goes on its own line.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      rows.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
    }
    String shown = rows.toString();
    // The whole listing is the failure message, so a failed check shows what the screen showed.
    assertTrue(shown, shown.startsWith("Failure Some checks did not pass"));
    assertTrue(shown, shown.contains("Facebook App Installer is not found."));
    assertTrue(shown, shown.contains("Local Partner ID Partner ID not found."));
  }

  @Test
  public void theSdkGetsAPendingIntentToTheScreen() {
    Bundle answer = app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", "device-info", null);
    PendingIntent intent = answer.getParcelable("intent");
    assertEquals(DeviceInfoActivity.class.getName(),
        shadowOf(intent).getSavedIntent().getComponent().getClassName());
    // Any argument other than device-info is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", "other", null));
  }

  @Test
  public void onlyTheSdkIsServedAndOnlyWhileTheFlagIsOn() {
    install(SdkConstants.PACKAGE_NAME, 10123, SignatureSets.APP_MANAGER_SIGNATURE);
    install("com.example.other", 10124, new Signature("0102"));
    // ShadowBinder sets the calling identity the provider sees, and the provider refuses uid
    // 10124, which maps only to com.example.other.
    ShadowBinder.setCallingPid(4242);
    ShadowBinder.setCallingUid(10124);
    assertThrows(SecurityException.class,
        () -> app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", "device-info", null));

    // Only the calling uid changes here; mapped to the SDK package, the same call now returns the
    // intent.
    ShadowBinder.setCallingUid(10123);
    assertTrue(app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", "device-info", null)
        .containsKey("intent"));
    FeatureFlags flags =
        (FeatureFlags) ServiceLocator.get(app).getInstance(BindingKeys.FEATURE_FLAGS);
    // With the flag forced off, the provider answers with an empty bundle instead of throwing.
    flags.setOverride("appmanager_deviceinfo_enabled", TriState.NO);
    assertTrue(app.getContentResolver().call(PROVIDER, "GET_ACTIVITY", "device-info", null)
        .isEmpty());
    // The flag store outlives the test's application.
    flags.clearOverride("appmanager_deviceinfo_enabled");
  }

  /**
   * Each fake package has one signature. setPackagesForUid maps the uid back to it, so lookups of
   * a caller's uid resolve to this package.
   */
  private void install(String packageName, int uid, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = uid;
    info.signatures = new Signature[] {signature};
    shadowOf(app.getPackageManager()).installPackage(info);
    shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
  }

  /**
   * Depth-first concatenation of every TextView's text, in child order, each followed by a space;
   * other leaf views add nothing.
   */
  private static String texts(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText() + " ";
    }
    StringBuilder sb = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        sb.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return sb.toString();
  }
}
