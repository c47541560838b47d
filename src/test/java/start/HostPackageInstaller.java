package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The system's part of the host's PackageInstaller, which Robolectric leaves out: a committed
 * session installs the APK written to it and an uninstall removes the package, and each reports
 * its status to the caller's status receiver, as a device does.
 */
@Implements(PackageInstaller.class)
public class HostPackageInstaller extends ShadowPackageInstaller {
  @Implementation
  @Override
  protected void uninstall(String packageName, IntentSender statusReceiver) {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    boolean installed = isInstalled(pm, packageName);
    shadowOf(pm).deletePackage(packageName);
    report(statusReceiver, packageName, installed ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
  }

  private static boolean isInstalled(PackageManager pm, String packageName) {
    try {
      return pm.getPackageInfo(packageName, 0) != null;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  static void report(IntentSender statusReceiver, String packageName, int status) {
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
          .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
          .putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A session that keeps what is written to it and installs it on commit. */
  @Implements(PackageInstaller.Session.class)
  public static class HostSession extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
      OutputStream host = super.openWrite(name, offsetBytes, lengthBytes);
      return new FilterOutputStream(apk) {
        @Override
        public void close() throws IOException {
          host.close();
        }
      };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
      PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
      PackageInfo info;
      try {
        File file = File.createTempFile("session", ".apk");
        Files.write(file.toPath(), apk.toByteArray());
        info = pm.getPackageArchiveInfo(file.getPath(), 0);
        file.delete();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      if (info != null) {
        shadowOf(pm).installPackage(info);
      }
      report(statusReceiver, info == null ? null : info.packageName,
          info == null ? PackageInstaller.STATUS_FAILURE_INVALID : PackageInstaller.STATUS_SUCCESS);
    }
  }
}
