/*
 * Drives whole update flows under Robolectric against a local graph server that serves the signed
 * version 2 APK and its external signature file. setUp fakes the package manager, the network and
 * the installer provider. Each test sends UpdateService.processWork one intent action
 * (check_updates, approve_update, install_version, delete_package or install_modules), or calls
 * the open-stub provider. It then polls the update store through awaitFinal and checks the
 * update's state, failure category or installer API and the resulting package. The server and its
 * file directory are static and shared, so the tests that add a release file beside the APK delete
 * it in a finally block.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.download.HostDownloadManager;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.installer.InstallerProvider;
import com.facebook.oxygen.preloads.sdk.installer.contract.provider.ProviderContract;
import com.facebook.oxygen.sdk.app.openstub.contract.OpenStubContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import start.Start;

/**
 * A release of a family app from the local server, past the hash check: the downloaded APK's
 * signer and external signature are verified, then the installer app (its stand-in provider, which
 * installs through the host's PackageInstaller session) installs it and its result reaches the
 * update. app-2.apk: com.facebook.lite version 2, built with aapt and signed (v1) with a key
 * made for this test; app-stub.apk: its stub (version 1), bundling app-2.apk as raw/local;
 * app-2-camera.apk: its module (split) camera, built the same way; app-3.apk: version 3, targeting
 * 34 and requesting the camera permission.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class, HostApkCertificates.class, HostDownloadManager.class})
public class InstallPathTest {
  // Names both the preloaded stub installed in setUp and the release the server offers; the
  // success tests check that this package ends at the release's version.
  private static final String PACKAGE = "com.facebook.lite";
  // Started once for the class and shared by every test; its address is published through the
  // graph.endpoint system property.
  private static LocalGraphServer server;
  // The served version 2 APK; tests hash it, read its signer and write further release files into
  // its parent directory, the server's root.
  private static File apk;
  private Application app;
  private UpdateInfoStore store;
  private UpdateService service;

  @BeforeClass
  public static void startServer() throws Exception {
    // The temp directory becomes the server's root, so any file later written into it is served as
    // well.
    File apks = Files.createTempDirectory("apks").toFile();
    apk = new File(apks, PACKAGE + "-2.apk");
    // Copies the bundled test resource off the classpath onto disk, where the server reads its
    // files.
    Files.write(apk.toPath(), Resources.toByteArray(Resources.getResource(InstallPathTest.class, "app-2.apk")));
    // The signature file sits beside the APK under the APK's name plus ".ext_signs" and holds the
    // Base64 text from externalSignature.
    Files.write(new File(apks, apk.getName() + ".ext_signs").toPath(), externalSignature(apk).getBytes());
    // Port 0 is passed instead of a fixed one; getUrl below reports the address actually in use.
    server = new LocalGraphServer(apks, 0).start();
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    // The property is cleared before the server stops, so no later test class picks up an address
    // that no longer answers.
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Waits for the app's start-up before any injector lookup below.
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // Overrides set here apply to every test; single tests add or flip further overrides on this
    // same instance.
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    flags.setOverride("appmanager_enable_catalyst", TriState.YES);
    flags.setOverride("appmanager_verify_binary_hash", TriState.YES);
    flags.setOverride("appmanager_enable_catalyst_for_approvals", TriState.YES);
    // The app targets 30, so the system adds a permission that it does not request.
    flags.setOverride("appmanager_remove_permission_request", TriState.YES);
    // Version 1 with the preloaded-stub metadata flag, so the server's version 2 is newer than
    // what is installed.
    Bundle stub = new Bundle();
    stub.putBoolean("preloaded-stub", true);
    install(PACKAGE, 1, stub);
    // The installer gets API version 2 in its metadata and the INSTALL_PACKAGES permission; tests
    // that need the v2 path raise this version in place.
    Bundle installerMeta = new Bundle();
    installerMeta.putInt("installer_api_version", 2);
    install(SdkConstants.INSTALLER_PACKAGE, 1, installerMeta, "android.permission.INSTALL_PACKAGES");
    // The installer shares the app manager's signer, so its declared API version counts.
    android.content.pm.Signature[] signer = {new android.content.pm.Signature("0102")};
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signer;
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SdkConstants.INSTALLER_PACKAGE).signatures = signer;
    // Registers InstallerProvider under the contract's authority as owned by the installer
    // package, so content calls to that authority reach this provider instance.
    ProviderInfo provider = new ProviderInfo();
    provider.authority = ProviderContract.AUTHORITY;
    provider.packageName = SdkConstants.INSTALLER_PACKAGE;
    Robolectric.buildContentProvider(InstallerProvider.class).create(provider);
    // The device is on unmetered Wi-Fi: a release (Wi-Fi only unless it says) downloads only there.
    android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
    // Both the older NetworkInfo API and NetworkCapabilities are set, so code reading either one
    // sees a connected Wi-Fi network.
    shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    // The capabilities carry the Wi-Fi transport and NOT_METERED and are attached to the active
    // network set just above.
    android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    // setupService runs the service's creation lifecycle; tests then call processWork on it
    // directly.
    service = Robolectric.setupService(UpdateService.class);
  }

  @Test
  public void aVerifiedReleaseIsInstalledThroughAPackageInstallerSession() throws Exception {
    UpdateInfo update = checkAndApprove();

    assertEquals(UpdateState.SUCCESS, update.getState());
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    // Exactly one PackageInstaller session exists: the install used a single session.
    assertEquals(1, installer.getAllSessions().size());
    // The shadow package manager now holds version 2 in place of the stub's 1.
    assertEquals(2, app.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode);
  }

  @Test
  public void withTheNewSandboxMethodTheSandboxedCopyIsVerifiedAndInstalled() throws Exception {
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_use_new_sandbox_method", TriState.YES);
    UpdateInfo update = checkAndApprove();

    assertEquals(UpdateState.SUCCESS, update.getState());
    assertEquals(2, app.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode);
  }

  @Test
  public void withInstallerApi6TheReleaseIsStagedInASessionAndInstalledByInstallV2() throws Exception {
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_installer_v2_api", TriState.YES);
    // Edits the metadata Bundle installed in setUp in place, raising the installer's declared API
    // version to the provider's current one.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SdkConstants.INSTALLER_PACKAGE)
        .applicationInfo.metaData.putInt("installer_api_version", InstallerProvider.API_VERSION);
    // Goes through install_version with the APK's real signer and no initial extras.
    UpdateInfo update = installVersion(signerOf(apk), new Bundle());

    assertEquals(UpdateState.SUCCESS, update.getState());
    // The null default comes back when no installer API was recorded, which would fail the
    // comparison.
    assertEquals(UseInstallerApi.PROVIDER_V2, update.getSnapshot().getInstallerApi(null));
    assertEquals(2, app.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode);
  }

  @Test
  public void aReleaseListingThePermissionItsApkRequestsIsInstalledWithoutTheOverride() throws Exception {
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_remove_permission_request", TriState.NO);
    // A version 3 file beside version 2 in the shared directory; the assertions below expect the
    // update to carry version 3's camera permission.
    File v3 = new File(apk.getParentFile(), PACKAGE + "-3.apk");
    Files.write(v3.toPath(), Resources.toByteArray(Resources.getResource(InstallPathTest.class, "app-3.apk")));
    // Its signature file follows the same ".ext_signs" naming as the version 2 file.
    Files.write(new File(v3.getPath() + ".ext_signs").toPath(), externalSignature(v3).getBytes());
    try {
      UpdateInfo update = checkAndApprove();

      assertEquals(UpdateState.SUCCESS, update.getState());
      // The update's tags hold exactly the camera permission that app-3.apk requests.
      assertEquals(ImmutableSet.of("android.permission.CAMERA"), update.getTags());
    } finally {
      // Both files are removed even on failure, because the shared server would otherwise still
      // serve version 3 to later tests.
      v3.delete();
      new File(v3.getPath() + ".ext_signs").delete();
    }
  }

  @Test
  public void anApkRequestingAPermissionTheReleaseDoesNotListIsRefused() throws Exception {
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_remove_permission_request", TriState.NO);
    // app-2.apk targets 30, so the system adds POST_NOTIFICATIONS to its requested permissions.
    UpdateInfo update = installVersion(signerOf(apk), new Bundle());

    // With the permission override off, the update fails in the permission category instead of
    // installing.
    assertEquals(UpdateState.FAILED, update.getState());
    assertEquals("UPDATE_INVALID_PERMISSIONS", update.getSnapshot().getFailedCategory(null));
  }

  @Test
  public void anOpenStubReleaseIsInstalledWhenTheStubAsksAndOthersAreRefused() throws Exception {
    // The app and the installer carry the family's signature, so the app's own calls are a family's.
    android.content.pm.Signature[] family = {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = family;
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SdkConstants.INSTALLER_PACKAGE).signatures = family;
    // The stub is on the system image.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    // One params Bundle is reused across the calls below, gaining update_id and the
    // metered-network consent as the flow proceeds.
    Bundle params = new Bundle();
    params.putString("package_name", PACKAGE);
    params.putBoolean("force_fetch", true);
    Bundle release = openStub("get_release_info", params);
    // The whole reply is the assertion message, so a failure shows what the provider sent back.
    assertEquals(release.toString(), "NEW", release.getString("state"));
    params.putLong("update_id", release.getLong("update_id"));
    params.putBoolean("allow_download_over_metered_network", true);
    // The download starts; the install queue holds the downloaded update until the stub asks.
    params.putLong("update_id", openStub("start_flow_from_download", params).getLong("update_id"));
    // awaitFinal stops at a final state or after its 100 rounds; when it returns, the update must
    // be held at QUEUED_INSTALL, not yet installed.
    assertEquals(UpdateState.QUEUED_INSTALL, awaitFinal(params.getLong("update_id")).getState());
    // The install call on the open-stub provider sends the queued update on to the installer.
    openStub("install", params);

    assertEquals(UpdateState.SUCCESS, awaitFinal(params.getLong("update_id")).getState());
    // The stub-facing state reads back as the string "SUCCESS".
    assertEquals("SUCCESS", openStub("get_update_state", params).getString("state"));
    assertEquals(2, app.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode);
    // The same bundle with another package name: the provider's reply carries an "exception" entry
    // instead of release info.
    params.putString("package_name", "com.example.other");
    assertTrue(openStub("get_release_info", params).containsKey("exception"));
  }

  // Calls the open-stub provider by method name through the content resolver via offMainThread,
  // with a null arg string, and returns the reply Bundle.
  private Bundle openStub(String method, Bundle params) throws Exception {
    return QueuedWorkScheduler.offMainThread(() -> app.getContentResolver().call(
        Uri.parse("content://" + OpenStubContract.PROVIDER), method, null, params));
  }

  @Test
  public void anApkSignedByAnotherSignerIsRefusedBeforeTheInstall() throws Exception {
    // This signer string is not the APK's certificate hash that signerOf would give.
    UpdateInfo update = installVersion("c29tZW9uZSBlbHNl", new Bundle());

    assertEquals(UpdateState.FAILED, update.getState());
    // The refusal comes at the APK check, so the next assertion finds no installer session at all.
    assertEquals("UPDATE_INVALID_APK_FILE", update.getSnapshot().getFailedCategory(null));
    assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
  }

  @Test
  public void theApkBundledInTheStubIsInstalledWithoutADownload() throws Exception {
    // Writes the stub APK, which bundles app-2.apk as a raw resource, into the shared directory.
    File stub = new File(apk.getParentFile(), "app-stub.apk");
    Files.write(stub.toPath(), Resources.toByteArray(Resources.getResource(InstallPathTest.class, "app-stub.apk")));
    // An AssetManager over the stub file, put into ShadowPackageManager's static resources map,
    // makes the stub's resources readable under the package name.
    AssetManager assets = new AssetManager();
    assets.addAssetPath(stub.getPath());
    ShadowPackageManager.resources.put(PACKAGE, new android.content.res.Resources(assets, null, null));
    LocalApkManager localApk = InjectorRegistry.getInstance(BindingKeys.LOCAL_APK_MANAGER, app);
    // copyApkToSandbox runs off the test thread and returns the copied file, whose path becomes
    // the prefetched URI below.
    File copy = background(() -> localApk.copyApkToSandbox(PACKAGE));

    Bundle extras = new Bundle();
    // The prefetched_apk_uri extra gives install_version the local copy to use.
    extras.putString("prefetched_apk_uri", copy.getPath());
    UpdateInfo update = installVersion(signerOf(apk), extras);

    assertEquals(UpdateState.SUCCESS, update.getState());
    // The download id keeps its -1 default: no download was recorded for this update.
    assertEquals(-1L, update.getSnapshot().getDownloadId(-1L));
  }

  @Test
  public void anInstalledPackageIsDeletedThroughTheInstaller() throws Exception {
    // delete_package creates an update record for the package; newest then returns its id.
    long id = background(() -> {
      service.processWork(new Intent("delete_package").putExtra("package_name", PACKAGE));
      return newest();
    });
    UpdateInfo update = awaitFinal(id);

    assertEquals(UpdateState.SUCCESS, update.getState());
    // The package no longer appears among the installed packages.
    assertFalse(app.getPackageManager().getInstalledPackages(0).stream().anyMatch(p -> p.packageName.equals(PACKAGE)));
  }

  @Test
  public void aModuleOfTheInstalledReleaseIsInstalledAsASplitByInstallV2() throws Exception {
    // Turns modularity and non-apklite modularity on and sets the modules kill switch to NO.
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    flags.setOverride("appmanager_update_modularity", TriState.YES);
    flags.setOverride("appmanager_update_allow_non_apklite_modularity", TriState.YES);
    flags.setOverride("appmanager_modules_manager_killswitch", TriState.NO);
    // Raises the installer's API version to the provider's current one, as in the installer v2
    // test.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SdkConstants.INSTALLER_PACKAGE)
        .applicationInfo.metaData.putInt("installer_api_version", InstallerProvider.API_VERSION);
    // Replaces the stub with a plain version 2 install without the preloaded-stub flag, as the
    // base that the module joins.
    install(PACKAGE, 2, new Bundle());
    // The split file is named after the package, the version and the module name, next to the base
    // APK.
    File split = new File(apk.getParentFile(), PACKAGE + "-2-camera.apk");
    Files.write(split.toPath(), Resources.toByteArray(Resources.getResource(InstallPathTest.class, "app-2-camera.apk")));
    Files.write(new File(split.getPath() + ".ext_signs").toPath(), externalSignature(split).getBytes());
    try {
      long id = background(() -> {
        // module_names is a String array; this request names only the camera module.
        service.processWork(new Intent("install_modules").putExtra("package_name", PACKAGE)
            .putExtra("module_names", new String[] {"camera"}));
        return newest();
      });

      assertEquals(UpdateState.SUCCESS, awaitFinal(id).getState());
      // The installed package now lists camera as its single split name.
      assertArrayEquals(new String[] {"camera"}, app.getPackageManager().getPackageInfo(PACKAGE, 0).splitNames);
    } finally {
      split.delete();
    }
  }

  /** check_updates, then the newest update approved and run until it is final. */
  private UpdateInfo checkAndApprove() throws Exception {
    // The first task creates the update and reads its id back with newest in the same background
    // call.
    long id = background(() -> {
      service.processWork(new Intent("check_updates"));
      return newest();
    });
    // The approval goes in a separate task, as the int form of APPROVED, for the id found above.
    background(() -> {
      service.processWork(new Intent("approve_update").putExtra("update_id", id)
          .putExtra("approval", Approval.APPROVED.asInt()));
      return null;
    });
    return awaitFinal(id);
  }

  /** install_version of the server's release, run until the update is final. */
  private UpdateInfo installVersion(String signer, Bundle initialExtras) throws Exception {
    // The hash and length below come from the same bytes the server serves.
    byte[] bytes = Files.readAllBytes(apk.toPath());
    StringBuilder sha256 = new StringBuilder();
    // Hex-encodes each digest byte as two lowercase digits, for example 0x0a as "0a", giving 64
    // characters for SHA-256.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      sha256.append(String.format("%02x", b));
    }
    // The download URL is the server's /apk/ path plus the file name, and the external signature
    // is computed over that same file.
    ReleaseInfo release = new ReleaseInfo("App", PACKAGE, 2, "2.0", 30, signer, null,
        ImmutableList.of(externalSignature(apk)), ImmutableSet.of(), server.getUrl() + "/apk/" + apk.getName(),
        sha256.toString(), (long) bytes.length, apk.getName(), "application/vnd.android.package-archive",
        ImmutableList.of(), true, null, 0L, null, null, false, ProtocolConstants.DownloadNetworks.ALL,
        ProtocolConstants.ClientAction.UPDATE_AUTO_APPROVAL, null, ImmutableSet.of(), 21, 0L, null,
        ImmutableMap.of(), ImmutableList.of());
    // install_version runs with the UPDATE flow and SILENT policy, taking the release and the
    // caller's extras as initial_extras.
    long id = background(() -> {
      service.processWork(new Intent("install_version").putExtra("flow", Flow.UPDATE.asInt())
          .putExtra("policy", Policy.SILENT.asInt()).putExtra("release_info", release)
          .putExtra("initial_extras", initialExtras));
      return newest();
    });
    return awaitFinal(id);
  }

  /** The newest update: the update store is kept for the whole test class, like a process. */
  private long newest() {
    // Picks the highest update id stored for the package; getAsLong throws when the package has no
    // update yet.
    return store.findByName(PACKAGE).stream().mapToLong(UpdateInfo::getUpdateId).max().getAsLong();
  }

  private UpdateInfo awaitFinal(long id) throws Exception {
    // Store reads run off the test thread, like every other store access in this class.
    UpdateInfo update = background(() -> store.get(id).get());
    // Up to 100 rounds of about 50 ms, roughly five seconds, before it gives up and returns the
    // last state read, final or not.
    for (int i = 0; i < 100 && !update.getState().isFinal(); i++) {
      // Each round drains the main looper, where broadcasts and posted callbacks run, then runs
      // all queued scheduler work before re-reading the update.
      shadowOf(Looper.getMainLooper()).idle();
      QueuedWorkScheduler.runAll();
      Thread.sleep(50);
      update = background(() -> store.get(id).get());
    }
    return update;
  }

  // Adds a package to the shadow package manager with the given version, metadata and requested
  // permissions; with none passed, requestedPermissions is an empty array.
  private void install(String packageName, int versionCode, Bundle metaData, String... permissions) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = versionCode;
    info.requestedPermissions = permissions;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.metaData = metaData;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** The signer hash a release names: the Base64 SHA-1 of the APK's certificate. */
  private String signerOf(File file) {
    // GET_SIGNATURES fills the archive's signatures; only the first certificate is hashed.
    PackageInfo info = app.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
    return HashUtil.sha1Base64(info.signatures[0].toByteArray());
  }

  /** The release key's signature of the APK's SHA-256 (header length 1, algorithm 0, key id 0). */
  public static String externalSignature(File file) throws Exception {
    // The key is read as ASCII Base64 text from the classpath.
    String key = Resources.toString(
        Resources.getResource("com/facebook/oxygen/common/signing/release_key.pk8.b64"), StandardCharsets.US_ASCII);
    Signature signature = Signature.getInstance("SHA256withECDSA");
    // trim drops surrounding whitespace such as a trailing newline, which the Base64 decoder would
    // reject.
    signature.initSign(KeyFactory.getInstance("EC")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.trim()))));
    // What is signed is the 32-byte SHA-256 digest of the file; SHA256withECDSA then hashes that
    // digest once more while signing.
    signature.update(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    byte[] sig = signature.sign();
    // The signature starts at offset 3, after the header bytes; for example a 71-byte DER
    // signature gives a 74-byte payload.
    byte[] payload = new byte[3 + sig.length];
    payload[0] = 1;
    System.arraycopy(sig, 0, payload, 3, sig.length);
    return Base64.getEncoder().encodeToString(payload);
  }

  private static <T> T background(Callable<T> work) throws Exception {
    // Each call makes a new single-thread executor and blocks until the task ends; an exception in
    // the task reaches the caller wrapped in ExecutionException.
    return Executors.newSingleThreadExecutor().submit(work).get();
  }
}
