/*
 * Makes package installs and uninstalls real in Robolectric's package manager. createSession
 * records the mode and installer of record in the session's SessionInfo, and openSession hands
 * that same object to the HostSession shadow. The session then buffers each written APK by name
 * and collects removed split names until commit, which parses the buffers, merges the splits,
 * swaps components, broadcasts and reports. A session must be opened through openSession before
 * commit, because commit reads the info that only openSession assigns. uninstall and commit share
 * packageBroadcast and report, so callers get the same intents and status extras from both.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.parsing.ApkLite;
import android.content.pm.parsing.ApkLiteParseUtils;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part of the host's PackageInstaller, which Robolectric leaves out: a committed
 * session installs the APKs written to it (a base and its splits, or in an inheriting session
 * splits added to or removed from the installed package) with its components and the committing
 * installer recorded, and an uninstall removes the package; each broadcasts the package's change
 * and reports its status to the caller's status receiver, as a device does.
 */
@Implements(PackageInstaller.class)
public class HostPackageInstaller extends ShadowPackageInstaller {
  /**
   * The installer being shadowed; its mInstallerPackageName is read reflectively when the params
   * name no installer.
   */
  @RealObject private PackageInstaller installer;

  @Implementation
  @Override
  protected int createSession(PackageInstaller.SessionParams params) throws IOException {
    int sessionId = super.createSession(params);
    // commit tests this mode for MODE_INHERIT_EXISTING to decide whether the installed package is
    // merged.
    getSessionInfo(sessionId).mode = params.mode;
    // The installer of record: the one the params name, else the app whose installer commits.
    getSessionInfo(sessionId).installerPackageName = params.installerPackageName != null
        ? params.installerPackageName : ReflectionHelpers.getField(installer, "mInstallerPackageName");
    return sessionId;
  }

  @Implementation
  @Override
  protected PackageInstaller.Session openSession(int sessionId) throws IOException {
    PackageInstaller.Session session = super.openSession(sessionId);
    ((HostSession) Shadow.extract(session)).info = getSessionInfo(sessionId);
    return session;
  }

  @Implementation
  @Override
  protected void uninstall(String packageName, IntentSender statusReceiver) {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // Checked before the delete, because afterwards the lookup could no longer tell whether the
    // package existed.
    boolean installed = isInstalled(pm, packageName);
    shadowOf(pm).deletePackage(packageName);
    if (installed) {
      packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, packageName, false);
    }
    // An unknown package gets no broadcast and STATUS_FAILURE, though deletePackage is still
    // called for it.
    report(statusReceiver, packageName, installed ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
  }

  private static boolean isInstalled(PackageManager pm, String packageName) {
    try {
      // A NameNotFoundException is how the manager says the package is absent.
      return pm.getPackageInfo(packageName, 0) != null;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /** The system's broadcast of a package added, replaced or removed. */
  static void packageBroadcast(String action, String packageName, boolean replacing) {
    // The data URI is package:<name>, so "com.example" gives package:com.example, and receivers
    // filtering on the package scheme match it.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, android.net.Uri.fromParts("package", packageName, null))
        .putExtra(Intent.EXTRA_REPLACING, replacing));
  }

  static void report(IntentSender statusReceiver, String packageName, int status) {
    try {
      // The fill-in intent carries the package name and status extras that the caller's receiver
      // reads; the result code is always 0.
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
          .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
          .putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    } catch (IntentSender.SendIntentException e) {
      // A sender that can no longer be sent to fails the call outright rather than going
      // unreported.
      throw new IllegalStateException(e);
    }
  }

  /** A session that keeps the APKs written to it and the splits it removes, and installs them on commit. */
  @Implements(PackageInstaller.Session.class)
  public static class HostSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Insertion order is the write order; a second write under the same name replaces the earlier
     * buffer.
     */
    private final Map<String, ByteArrayOutputStream> apks = new LinkedHashMap<>();
    private final Set<String> removedSplits = new HashSet<>();
    private PackageInstaller.SessionInfo info;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
      // The superclass stream is opened only so that it can be closed; every byte goes to the
      // in-memory buffer, and the offset and length are ignored for it.
      OutputStream host = super.openWrite(name, offsetBytes, lengthBytes);
      ByteArrayOutputStream apk = new ByteArrayOutputStream();
      apks.put(name, apk);
      return new FilterOutputStream(apk) {
        @Override
        public void close() throws IOException {
          host.close();
        }
      };
    }

    @Implementation
    protected void removeSplit(String splitName) {
      // Only names are kept here; commit removes them after merging, so a split that is both
      // written and removed in one session ends up removed.
      removedSplits.add(splitName);
    }

    /**
     * Installs the base APK with the splits written (and, inheriting, the installed package's
     * splits that are not removed); an inheriting session without a base keeps the installed base.
     */
    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
      PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
      PackageInfo base = null;
      PackageParser.Package parsed = null;
      Map<String, Integer> splits = new LinkedHashMap<>();
      try {
        // Each buffer goes to a temp file because both parsers take a file path.
        for (ByteArrayOutputStream apk : apks.values()) {
          File file = File.createTempFile("session", ".apk");
          Files.write(file.toPath(), apk.toByteArray());
          ParseResult<ApkLite> lite = ApkLiteParseUtils.parseApkLite(
              ParseTypeImpl.forParsingWithoutPlatformCompat(), file, 0);
          // One unparsable APK fails the whole commit before anything is installed.
          if (lite.isError()) {
            file.delete();
            report(statusReceiver, info.appPackageName, PackageInstaller.STATUS_FAILURE_INVALID);
            return;
          } else if (lite.getResult().getSplitName() == null) {
            base = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            parsed = ShadowPackageParser.callParsePackage(file.toPath());
          } else {
            // Splits are keyed by name, so a later APK with the same split name overwrites the
            // earlier one's revision code.
            splits.put(lite.getResult().getSplitName(), lite.getResult().getRevisionCode());
          }
          file.delete();
        }
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      // When no base is written, result is this installed info itself, so the split fields set
      // below are written into it.
      PackageInfo installed = info.mode == PackageInstaller.SessionParams.MODE_INHERIT_EXISTING
          ? shadowOf(pm).getInternalMutablePackageInfo(info.appPackageName) : null;
      PackageInfo result = base != null ? base : installed;
      // Nothing to install: for example, a session that is not inheriting and holds only splits.
      if (result == null) {
        report(statusReceiver, info.appPackageName, PackageInstaller.STATUS_FAILURE_INVALID);
        return;
      }
      // The splits with their revision codes, in step as the system keeps them.
      Map<String, Integer> splitNames = new LinkedHashMap<>();
      // Installed splits come first; missing revision codes count as 0.
      for (int i = 0; installed != null && installed.splitNames != null && i < installed.splitNames.length; i++) {
        splitNames.put(installed.splitNames[i], installed.splitRevisionCodes == null ? 0 : installed.splitRevisionCodes[i]);
      }
      // Example: installed a=3, b=4; written b=5, c=1; removed a. This gives b=5 then c=1, with b
      // keeping its position.
      splitNames.putAll(splits);
      splitNames.keySet().removeAll(removedSplits);
      // An empty merge stores null rather than empty arrays.
      result.splitNames = splitNames.isEmpty() ? null : splitNames.keySet().toArray(new String[0]);
      result.splitRevisionCodes = splitNames.isEmpty() ? null : splitNames.values().stream().mapToInt(Integer::intValue).toArray();
      // The replaced package's components give way to the APK's, with their intent filters.
      PackageInfo replaced = parsed == null ? null : shadowOf(pm).getInternalMutablePackageInfo(result.packageName);
      for (int i = 0; replaced != null && replaced.activities != null && i < replaced.activities.length; i++) {
        shadowOf(pm).removeActivity(new ComponentName(result.packageName, replaced.activities[i].name));
      }
      // Takes the package off the deleted set, so a reinstall after an uninstall is not still
      // counted as deleted.
      shadowOf(pm).getDeletedPackages().remove(result.packageName);
      shadowOf(pm).installPackage(result);
      // With no parsed base, no components are added, and the inherited package's components stay
      // as they were.
      for (PackageParser.Activity a : parsed == null ? new ArrayList<PackageParser.Activity>() : parsed.activities) {
        shadowOf(pm).addOrUpdateActivity(a.info);
        for (IntentFilter filter : a.intents) {
          shadowOf(pm).addIntentFilterForActivity(new ComponentName(result.packageName, a.className), filter);
        }
      }
      for (PackageParser.Activity r : parsed == null ? new ArrayList<PackageParser.Activity>() : parsed.receivers) {
        shadowOf(pm).addOrUpdateReceiver(r.info);
        for (IntentFilter filter : r.intents) {
          shadowOf(pm).addIntentFilterForReceiver(new ComponentName(result.packageName, r.className), filter);
        }
      }
      pm.setInstallerPackageName(result.packageName, info.installerPackageName);
      // A fresh install sends only ACTION_PACKAGE_ADDED with EXTRA_REPLACING false; an inheriting
      // or overwriting install also sends ACTION_PACKAGE_REPLACED.
      boolean replacing = replaced != null || installed != null;
      packageBroadcast(Intent.ACTION_PACKAGE_ADDED, result.packageName, replacing);
      if (replacing) {
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, result.packageName, true);
      }
      shadowOf(pm).setInstallSourceInfo(result.packageName, info.installerPackageName, info.installerPackageName);
      // The package name reported comes from the installed info, not from the session's
      // appPackageName.
      report(statusReceiver, result.packageName, PackageInstaller.STATUS_SUCCESS);
    }
  }
}
