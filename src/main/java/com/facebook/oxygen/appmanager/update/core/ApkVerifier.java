/*
 * Decides whether a downloaded update file may be installed by running it through a fixed sequence
 * of checks and returning a VerificationResult that carries either a failure code and message or
 * success. verifyPrimaryApk checks a full APK against the UpdateInfo snapshot: file hash, zip
 * integrity, package name, version, signing certificate, requested permissions and external
 * signature payloads. verifyModuleApk runs a similar sequence on a module file, using the module's
 * extras and signature list, then switches between a full lite parse and a plain manifest parse.
 * Each check returns on its first failure, so later checks can assume the earlier ones passed.
 * Collaborators are fetched from the injection context at each use rather than held in fields.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.firstparty.signature.FirstPartyPackageChecker;
import com.facebook.oxygen.appmanager.phoenix.PhoenixPrefs;
import com.facebook.oxygen.appmanager.compat.privateapi.AppManagerStatusModule;
import com.facebook.oxygen.appmanager.compat.privateapi.PackageStatusProvider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.appmanager.update.util.ApkInspector;
import com.facebook.oxygen.common.apklite.ApkLiteInfo;
import com.facebook.oxygen.common.apklite.ApkLiteParseException;
import com.facebook.oxygen.common.apklite.ApkLiteParser;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReport;
import com.facebook.oxygen.common.manifest.ManifestInfo;
import com.facebook.oxygen.common.manifest.ManifestParser;
import com.facebook.oxygen.common.signing.payload.ParseResult;
import com.facebook.oxygen.common.signing.payload.PayloadParser;
import com.facebook.oxygen.common.signing.payload.SignatureBlock;
import com.facebook.oxygen.common.signing.registry.VerifierRegistry;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.common.verification.ZipVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Responsible to check whether downloaded APK is legit.
 */
public class ApkVerifier {

  /**
   * Log tag passed to DebugLogger at the start of each verify method.
   */
  private static final Class<?> TAG = ApkVerifier.class;

  /**
   * Error codes placed in VerificationResult.code. Most failures share
   * ERROR_MALFORMED_FULL_APK_FILE, so the message is what tells those cases apart.
   */
  private static final String ERROR_MALFORMED_FULL_ZIP_FILE = "UPDATE_MALICIOUS_ZIP_FILE";
  private static final String ERROR_MALFORMED_FULL_APK_FILE = "UPDATE_INVALID_APK_FILE";
  private static final String ERROR_INVALID_FULL_FILE_HASH = "UPDATE_INVALID_FULL_FILE";
  private static final String ERROR_INVALID_PERM = "UPDATE_INVALID_PERMISSIONS";
  private static final String NON_TRUSTED_FILE = "UPDATE_NONTRUSTED_APK_FILE";

  /**
   * Reported through ErrorLogger, never returned: an external signature that fails to parse is
   * skipped rather than failing verification by itself.
   */
  private static final String ERROR_UNPARSEABLE_EXT_SIG = "UPDATE_UNPARSEABLE_EXT_SIG";

  /**
   * Per-instance injection context that every ServiceLocator.getInstance call in this class
   * resolves against.
   */
  private InjectionContext injector;

  /**
   * Immutable outcome of a verification. verified is true only from ok and okWithInfo; failure
   * always sets it false and leaves packageInfo null.
   */
  public static class VerificationResult {
    /**
     * Success result that returns the PackageInfo parsed during verification to the caller.
     */
    public static VerificationResult okWithInfo(PackageInfo pkgInfo) {
      return new VerificationResult(true, "verification_success", "Success", pkgInfo);
    }

    /**
     * Success without package data; verifyModuleApk returns this because it does not build a
     * PackageInfo.
     */
    public static VerificationResult ok() {
      return new VerificationResult(true, "verification_success", "Success", null);
    }

    public static VerificationResult failure(String errorCode, String errorMsg) {
      return new VerificationResult(false, errorCode, errorMsg, null);
    }

    public final boolean verified;

    /**
     * code holds one of the error constants on failure and "verification_success" on success;
     * message is the human-readable detail.
     */
    public final String code;
    public final String message;
    public final PackageInfo packageInfo;

    public VerificationResult(boolean verified, String code, String message, PackageInfo packageInfo) {
      this.verified = verified;
      this.code = code;
      this.message = message;
      this.packageInfo = packageInfo;
    }
  }

  /**
   * Factory used by the injection framework; the second argument is ignored.
   */
  public static final ApkVerifier create(InjectionContext context, Object obj) {
    return new ApkVerifier(context);
  }

  public ApkVerifier(InjectionContext context) {
    // Wraps the parent context; the first argument 10 equals the count of distinct getInstance
    // indices (0 to 9) used in this class.
    this.injector = new InjectionContext(10, context);
  }

  /**
   * Check following aspects of apkFile against updateInfo
   * * Hash-sum
   * * Zip integrity
   * * Package Name
   * * Version Code
   * * Package Signature
   * * Requested Permissions
   * * External Signatures
   */
  public VerificationResult verifyPrimaryApk(File apkFile, UpdateInfo updateInfo) {
    // Checks run in a fixed order and each returns on failure, so the version, signature and
    // permission checks below can rely on pkgInfo being non-null.
    DebugLogger.debug(TAG, "verifyPrimaryApkFile(): %s", updateInfo.getPackageName());

    // check file hash
    String expectedFileHash = updateInfo.getSnapshot().getReleaseFileHash(null);
    // The hash is checked only when the snapshot reports a FULL download; for any other binary
    // type this step is skipped and the zip and later checks still run.
    if (updateInfo.getSnapshot().getDownloadBinaryType(UpdateInfoContract.BinaryType.FULL) == UpdateInfoContract.BinaryType.FULL &&
        !((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).verifyBinaryHash(apkFile, expectedFileHash)) {
      return VerificationResult.failure(
          ERROR_INVALID_FULL_FILE_HASH,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("File hash doesn't match : '%s'", expectedFileHash));
    }

    // ZipVerifier reports a suspicious archive with SecurityException and a read problem with
    // IOException; the two map to different error codes.
    try {
      // verify zip file
      ((ZipVerifier) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ZIP_VERIFIER_ID, this.injector)).verify(apkFile);
    } catch (SecurityException e) {
      return VerificationResult.failure(
          ERROR_MALFORMED_FULL_ZIP_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malicious zip: %s", e.getMessage()));
    } catch (IOException e) {
      return VerificationResult.failure(ERROR_MALFORMED_FULL_APK_FILE, ((ApkInspector) ServiceLocator.getInstance(1, BindingIds.BindingKeys.APK_INSPECTOR_ID, this.injector)).describeApk(apkFile));
    }

    // getPackageArchiveInfo returns null when the platform cannot parse the archive, which is
    // reported with the same code and description as an unreadable zip.
    PackageInfo pkgInfo = getArchivePackageInfo(apkFile);
    if (pkgInfo == null) {
      return VerificationResult.failure(ERROR_MALFORMED_FULL_APK_FILE, ((ApkInspector) ServiceLocator.getInstance(1, BindingIds.BindingKeys.APK_INSPECTOR_ID, this.injector)).describeApk(apkFile));
    }

    // verify package name
    if (!updateInfo.getPackageName().equals(pkgInfo.packageName)) {
      return VerificationResult.failure(
          ERROR_MALFORMED_FULL_APK_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed apk. Package extracted: %s, expected: %s", pkgInfo.packageName, updateInfo.getPackageName()));
    }

    // verify version code
    if (updateInfo.getRevision() != pkgInfo.versionCode) {
      // Both sides are ints compared exactly, so for example revision 1000 against an APK
      // versionCode of 1001 fails here.
      return VerificationResult.failure(
          ERROR_MALFORMED_FULL_APK_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed apk. Version extracted: %d, expected: %d", pkgInfo.versionCode, updateInfo.getRevision()));
    }

    // verify version code is not too high
    int versionThreshold = 2100000000;
    // Unless the feature flag is on, a versionCode above the threshold fails even after matching
    // the revision; for example 2100000001 is rejected while 2100000000 passes.
    if (!((FeatureFlags) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_enable_high_version_code") && pkgInfo.versionCode > versionThreshold) {
      return VerificationResult.failure(
          ERROR_MALFORMED_FULL_APK_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed apk. Version extracted: %d, higher then threshold: %d", pkgInfo.versionCode, versionThreshold));
    }

    // Verify signature
    if (pkgInfo.signatures == null) {
      // signatures is filled because GET_SIGNATURES was requested; null means the archive reported
      // no signer.
      return VerificationResult.failure(ERROR_MALFORMED_FULL_APK_FILE, "Malformed apk. Has not signatures.");
    } else if (pkgInfo.signatures.length != 1) {
      // Any count other than one is rejected, so index 0 below is the only certificate.
      return VerificationResult.failure(
          ERROR_MALFORMED_FULL_APK_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed apk. Expected exactly one signature in apk file. Instead saw %d", pkgInfo.signatures.length));
    }

    // The certificate bytes are hashed with SHA-1 and Base64-encoded, then compared by exact
    // string equality with the snapshot's release signature.
    String signature = HashUtil.sha1Base64(pkgInfo.signatures[0].toByteArray());
    String expectedSignature = updateInfo.getSnapshot().getReleaseSignature(null);
    if (!signature.equals(expectedSignature)) {
      return VerificationResult.failure(
          ERROR_MALFORMED_FULL_APK_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed apk. Signature in apk file (%s) is not the one we expect (%s)", signature, expectedSignature));
    }

    // Permission checking is on by default and is turned off only when the device runs API 23 or
    // higher, the APK targets 23 or higher, and the flag is enabled.
    boolean checkPermission = true;
    // The permission check is skipped for apps targeting API 23+ when the gatekeeper allows it
    if (Build.VERSION.SDK_INT >= 23 && pkgInfo.applicationInfo.targetSdkVersion >= 23
        && ((FeatureFlags) ServiceLocator.getInstance(2, BindingIds.BindingKeys.FEATURE_FLAGS, this.injector)).isEnabled("appmanager_remove_permission_request")) {
      checkPermission = false;
    }

    if (checkPermission) {
      // Holds the requested permissions that are not in updateInfo.getTags(); a null
      // requestedPermissions array counts as requesting nothing. Example: requested {CAMERA,
      // INTERNET} with tags {INTERNET} leaves {CAMERA}, and the APK fails.
      Set<String> approvedPermissions = Sets.difference(pkgInfo.requestedPermissions == null ? ImmutableSet.<String>of() : ImmutableSet.copyOf(pkgInfo.requestedPermissions), updateInfo.getTags());

      if (!approvedPermissions.isEmpty()) {
        return VerificationResult.failure(
            ERROR_INVALID_PERM,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed apk. Following extra permissions found in downloaded APK: %s", approvedPermissions));
      }
    }
    // verify one of the external signatures
    if (!SdkConstants.APP_MANAGER_PACKAGE.equals(updateInfo.getPackageName()) &&
        !SdkConstants.INSTALLER_PACKAGE.equals(updateInfo.getPackageName())) {
      // The external-signature check is skipped only for the app manager and installer packages.
      // matches counts signatures that parsed, were supported by the registry and verified.
      int matches = 0;

      // At most one candidate is collected: the snapshot's full-APK signature, when present. If it
      // is absent the list is empty, matches stays 0 and the method fails below.
      ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
      String signature1 = updateInfo.getSnapshot().getReleaseFullApkSignature(null);
      if (signature1 != null) {
        builder.add(signature1);
      }
      ImmutableList<String> externalSignatures = builder.build();

      Iterator<String> it = externalSignatures.iterator();
      while (it.hasNext()) {
        String extSignature = it.next();
        // Each entry is Base64 text decoded with default flags and parsed into a SignatureBlock; a
        // parse failure is reported and the loop moves on to the next entry.
        ParseResult result = PayloadParser.parse(Base64.decode(extSignature, 0));
        if (!result.valid) {
          ((ErrorLogger) ServiceLocator.getInstance(3, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).report(ErrorReport.create(ERROR_UNPARSEABLE_EXT_SIG, String.format(Locale.US, "Unable to parse external signature: (%s). Reason: %s", extSignature, result.error)));
        } else {
          SignatureBlock extSignatureBlock = result.signature;

          // Blocks the registry cannot handle are skipped without counting; if every block is
          // skipped, the check still fails at matches == 0.
          if (!((VerifierRegistry) ServiceLocator.getInstance(5, BindingIds.BindingKeys.VERIFIER_REGISTRY, this.injector)).isSupported(extSignatureBlock)) {
            continue;
          }

          try {
            com.facebook.oxygen.common.verification.VerificationResult verifyResult = ((VerifierRegistry) ServiceLocator.getInstance(5, BindingIds.BindingKeys.VERIFIER_REGISTRY, this.injector)).verify(apkFile, extSignatureBlock);
            // Any supported signature that fails verification rejects the file immediately, even
            // if another entry would pass.
            if (!verifyResult.verified) {
              return VerificationResult.failure(
                  ERROR_MALFORMED_FULL_APK_FILE,
                  ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("External signature verification failed. External signature (%s). Reason: %s", extSignature, verifyResult.message));
            } else {
              matches++;
            }
          } catch (GeneralSecurityException | IOException e) {
            ((ErrorLogger) ServiceLocator.getInstance(3, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).logError(ERROR_MALFORMED_FULL_APK_FILE, e);
            // A crypto or read error during verification is logged and returned as an untrusted
            // file rather than a malformed one.
            return VerificationResult.failure(
                NON_TRUSTED_FILE,
                ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Unable to verify external signature (%s).", extSignature));
          }
        }
      }

      // At least one verified signature is required; entries that were unparseable or unsupported
      // do not count toward it.
      if (matches == 0) {
        return VerificationResult.failure(
            NON_TRUSTED_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
                "Nontrusted apk. No verifiable external signatures identified. External signatures = %s.",
                externalSignatures.toString()));
      }
    }

    // Returns the parsed PackageInfo so the caller gets the package data that was checked here.
    return VerificationResult.okWithInfo(pkgInfo);
  }

  /**
   * Unlike verifyPrimaryApk, the hash check always runs and reads from the module's extras, the
   * external signatures come from the module's own list and may number more than one, and
   * exceptions from signature verification and package parsing propagate to the caller instead of
   * becoming failure results.
   */
  public VerificationResult verifyModuleApk(
      File moduleFile,
      UpdateInfo updateInfo,
      UpdateModuleInfo moduleInfo) throws ApkLiteParseException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    DebugLogger.debug(TAG, "verifyModuleApkFile(): %s/%s", updateInfo.getPackageName(), moduleInfo.getName());

    String expectedFileHash = moduleInfo.getExtras().getReleaseFileHash(null);
    // There is no binary-type condition here: every module file must match its expected hash.
    if (!((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).verifyBinaryHash(moduleFile, expectedFileHash)) {
      return VerificationResult.failure(
          ERROR_INVALID_FULL_FILE_HASH,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Module '%s' file hash doesn't match.", moduleInfo.getName(), expectedFileHash));
    }

    try {
      // verify zip file
      ((ZipVerifier) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ZIP_VERIFIER_ID, this.injector)).verify(moduleFile);
    } catch (SecurityException e) {
      return VerificationResult.failure(
          ERROR_MALFORMED_FULL_ZIP_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malicious zip: %s", e.getMessage()));
    } catch (IOException e) {
      return VerificationResult.failure(ERROR_MALFORMED_FULL_APK_FILE, ((ApkInspector) ServiceLocator.getInstance(1, BindingIds.BindingKeys.APK_INSPECTOR_ID, this.injector)).describeApk(moduleFile));
    }

    // verify one of the external signatures
    int matches = 0;

    // The module's externalSignatures list is walked in order; every supported entry must verify,
    // and at least one must.
    Iterator<String> it = moduleInfo.toReleaseModuleInfo().externalSignatures.iterator();
    while (it.hasNext()) {
      String extSignature = it.next();

      ParseResult result = PayloadParser.parse(Base64.decode(extSignature, 0));
      // Same rules as the primary path: unparseable entries are reported and skipped, and
      // unsupported ones are skipped without a report.
      if (!result.valid) {
        ((ErrorLogger) ServiceLocator.getInstance(3, BindingIds.BindingKeys.ERROR_LOGGER, this.injector)).report(ErrorReport.create(ERROR_UNPARSEABLE_EXT_SIG, String.format(Locale.US, "Unable to parse external signature: (%s). Reason: %s", extSignature, result.error)));
      } else {
        SignatureBlock extSignatureBlock = result.signature;

        if (!((VerifierRegistry) ServiceLocator.getInstance(5, BindingIds.BindingKeys.VERIFIER_REGISTRY, this.injector)).isSupported(extSignatureBlock)) {
          continue;
        }

        // Exceptions thrown by verify are not caught here and leave the method through its throws
        // clause.
        com.facebook.oxygen.common.verification.VerificationResult verificationResult = ((VerifierRegistry) ServiceLocator.getInstance(5, BindingIds.BindingKeys.VERIFIER_REGISTRY, this.injector)).verify(moduleFile, extSignatureBlock);
        if (!verificationResult.verified) {
          return VerificationResult.failure(
              ERROR_MALFORMED_FULL_APK_FILE,
              ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("External signature verification failed. External signature (%s). Reason: %s", extSignature, verificationResult.message));
        } else {
          matches++;
        }
      }
    }

    // Fails when no entry verified, including when the list is empty.
    if (matches == 0) {
      return VerificationResult.failure(
          NON_TRUSTED_FILE,
          ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
              "Nontrusted module apk. No verifiable external signatures identified. External signatures = %s.",
              moduleInfo.toReleaseModuleInfo().externalSignatures.toString()));
    }

    // The parser used depends on the app manager's own status. When allowed, ApkLiteParser
    // supplies signatures and split data for the fuller set of checks; otherwise only the manifest
    // is read, and no certificate or first-party check is done.
    if (((PackageStatusProvider) ServiceLocator.getInstance(8, AppManagerStatusModule.StatusBindingIds.providerKey, this.injector)).getSelfStatus().allowed) {
      ApkLiteInfo pkgInfo = ((ApkLiteParser) ServiceLocator.getInstance(6, BindingIds.BindingKeys.APK_LITE_PARSER, this.injector)).parse(moduleFile, true);

      // verify package name
      if (!updateInfo.getPackageName().equals(pkgInfo.packageName)) {
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed module apk. Package extracted: %s, expected: %s", pkgInfo.packageName, updateInfo.getPackageName()));
      }

      // verify version code
      if (updateInfo.getRevision() != pkgInfo.versionCode) {
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed module apk. Version extracted: %d, expected: %d", pkgInfo.versionCode, updateInfo.getRevision()));
      }

      // The split name parsed from the module APK must equal the module name exactly.
      if (!moduleInfo.getName().equals(pkgInfo.splitName)) {
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
                "Malformed module apk. Module name extracted: %s, expected: %s",
                pkgInfo.splitName,
                moduleInfo.getName()));
      }

      // The revision code is compared only on API 22 and higher; on older devices this check is
      // skipped.
      if (Build.VERSION.SDK_INT >= 22) {
        if (moduleInfo.getRevisionCode() != pkgInfo.revisionCode) {
          return VerificationResult.failure(
              ERROR_MALFORMED_FULL_APK_FILE,
              ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
                  "Malformed module apk. Revision extracted: %d, expected: %d",
                  pkgInfo.revisionCode,
                  moduleInfo.getRevisionCode()));
        }
      }

      // Verify signature
      if (pkgInfo.signatures.isEmpty()) {
        // Unlike the primary path, an empty list rather than null marks an unsigned module.
        return VerificationResult.failure(ERROR_MALFORMED_FULL_APK_FILE, "Malformed module apk. Has no signatures.");
      } else if (pkgInfo.signatures.size() > 1) {
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed module apk. Expected exactly one signature in apk file. Instead saw %d", pkgInfo.signatures.size()));
      }

      // Uses the same SHA-1/Base64 fingerprint as the primary check and compares it with the
      // parent update's release signature, so the module and the base APK must share a signer.
      String signature = HashUtil.sha1Base64(pkgInfo.signatures.get(0).toByteArray());
      String expectedSignature = updateInfo.getSnapshot().getReleaseSignature(null);
      if (!signature.equals(expectedSignature)) {
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage("Malformed module apk. Signature in apk file (%s) is not the one we expect (%s)", signature, expectedSignature));
      }

      // verify the signature is a trusted first-party one
      if (!((FirstPartyPackageChecker) ServiceLocator.getInstance(7, BindingIds.BindingKeys.firstPartyCheckerId, this.injector)).isFirstPartySignature(signature)) {
        // Matching the expected signature is not enough on its own; FirstPartyPackageChecker must
        // also accept the fingerprint.
        return VerificationResult.failure(
            NON_TRUSTED_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
                "Nontrusted module apk. Signature is not the one we trust. Apk signature = %s.",
                signature));
      }
    } else {
      // verify package name
      ManifestInfo info = ManifestParser.parse(moduleFile);
      // Manifest-only path: package name, module name and version code are compared as strings
      // from the parsed manifest.
      if (!updateInfo.getPackageName().equals(info.packageName)) {
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
                "Malformed module apk. Package extracted from manifest: %s, expected: %s",
                info.packageName,
                updateInfo.getPackageName()));
      }

      // verify module name
      if (!moduleInfo.getName().equals(info.moduleName)) {
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
                "Malformed module apk. Module name extracted from manifest: %s, expected: %s",
                info.moduleName,
                moduleInfo.getName()));
      }

      // verify version code
      if (!info.versionCode.equals(String.valueOf(updateInfo.getRevision()))) {
        // The manifest version is text, so the revision is converted with String.valueOf first;
        // revision 42 needs the exact text "42", and any other spelling such as "042" fails.
        return VerificationResult.failure(
            ERROR_MALFORMED_FULL_APK_FILE,
            ((UpdateManagerUtils) ServiceLocator.getInstance(9, BindingIds.BindingKeys.UPDATE_MANAGER_UTILS, this.injector)).formatMessage(
                "Malformed module apk. Version code extracted from manifest: %s, expected: %s",
                info.versionCode,
                updateInfo.getRevision()));
      }
    }

    // Reached only after the hash, zip and external signature checks and the checks of whichever
    // branch ran have all passed.
    return VerificationResult.ok();
  }

  /**
   * Asks PackageManager to parse the file without installing it. GET_SIGNATURES and
   * GET_PERMISSIONS are required because verifyPrimaryApk reads signatures and
   * requestedPermissions from the result.
   */
  @SuppressLint("BadMethodUse-java.io.File.getAbsolutePath")
  private PackageInfo getArchivePackageInfo(File apkFile) {
    return ((PackageManager) ServiceLocator.getInstance(4, BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector)).getPackageArchiveInfo(
        apkFile.getAbsolutePath(),
        PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
  }
}
