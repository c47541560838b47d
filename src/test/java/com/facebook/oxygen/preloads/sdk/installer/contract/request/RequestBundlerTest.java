/*
 * Checks that InstallRequestBundler and UninstallRequestBundler produce Bundles that can still be
 * read after parceling: each bundle is written into a Parcel and read back before its keys are
 * asserted. The install case builds params and two modules, one with a full-hash signature and one
 * without. The uninstall case uses partial delete with two module names. A module missing its uri
 * makes the whole install conversion throw.
 */
package com.facebook.oxygen.preloads.sdk.installer.contract.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestBundlerTest {

  /** What the installer receives: the bundle after a trip through a Parcel. */
  private static Bundle overTheWire(Bundle bundle) {
    Parcel parcel = Parcel.obtain();
    try {
      bundle.writeToParcel(parcel, 0);
      // Rewinding to 0 is needed before reading, since the write left the position at the end of
      // the data.
      parcel.setDataPosition(0);
      Bundle read = Bundle.CREATOR.createFromParcel(parcel);
      // Set so that nested values are unparceled with the test's class loader.
      read.setClassLoader(RequestBundlerTest.class.getClassLoader());
      return read;
    } finally {
      // Recycled in finally so the parcel is released even when reading throws.
      parcel.recycle();
    }
  }

  @Test
  public void installRequestRoundTripsThroughABundle() {
    InstallParams params = new InstallParams();
    params.setPackageName("com.example.app");
    params.setInstallMode(InstallParams.InstallMode.INHERIT_EXISTING);
    params.setInstallFlags(InstallParams.InstallFlags.REPLACE_EXISTING);
    InstallModuleInfo base = new InstallModuleInfo("base");
    base.setUri(Uri.parse("file:///data/base.apk"));
    base.putSignature(InstallModuleInfo.SignatureType.FULL_HASH, new byte[] {1, 2, 3});
    InstallModuleInfo split = new InstallModuleInfo("feature");
    split.setUri(Uri.parse("file:///data/feature.apk"));
    InstallRequest request = new InstallRequest();
    request.setInstallParams(params);
    request.setModules(ImmutableList.of(base, split));

    Bundle bundle = overTheWire(InstallRequestBundler.toBundle(request));

    // protocol_version 1 comes from the bundler itself; the request never sets it.
    assertEquals(1, bundle.getInt("protocol_version"));
    Bundle installParams = bundle.getBundle("install_params");
    assertEquals("com.example.app", installParams.getString("app_package_name"));
    // Mode and flags come back under int and long keys that hold the constants' values.
    assertEquals(InstallParams.InstallMode.INHERIT_EXISTING, installParams.getInt("install_mode"));
    assertEquals(InstallParams.InstallFlags.REPLACE_EXISTING, installParams.getLong("install_flags"));
    // No originating uri was set, so the key is absent, not present with null.
    assertFalse(installParams.containsKey("originating_uri"));
    Bundle modules = bundle.getBundle("modules");
    // Modules are keyed by module name, so the key set is exactly base and feature.
    assertEquals(ImmutableSet.of("base", "feature"), modules.keySet());
    Bundle baseBundle = modules.getBundle("base");
    assertEquals("file:///data/base.apk", baseBundle.getString("artifact_uri"));
    // The FULL_HASH signature type is stored under the key FULL.
    assertArrayEquals(new byte[] {1, 2, 3}, baseBundle.getBundle("external_signatures").getByteArray("FULL"));
    // A module given no signatures still gets an external_signatures bundle, and it is empty.
    assertTrue(modules.getBundle("feature").getBundle("external_signatures").isEmpty());
  }

  @Test
  public void moduleWithoutUriFailsTheWholeRequest() {
    InstallRequest request = new InstallRequest();
    request.setModules(ImmutableList.of(new InstallModuleInfo("base")));

    assertThrows(IllegalArgumentException.class, () -> InstallRequestBundler.toBundle(request));
  }

  @Test
  public void uninstallRequestRoundTripsThroughABundle() {
    UninstallRequest request = new UninstallRequest("com.example.app");
    request.setPartialDelete(true);
    request.setModuleNames(ImmutableSet.of("feature", "extra"));

    Bundle bundle = overTheWire(UninstallRequestBundler.toBundle(request));

    assertEquals("com.example.app", bundle.getString("package_name"));
    assertTrue(bundle.getBoolean("partial_delete"));
    // Compared as sets, so the order of the array is not checked.
    assertEquals(new HashSet<>(Arrays.asList("feature", "extra")),
        new HashSet<>(Arrays.asList(bundle.getStringArray("module_names"))));
  }
}
