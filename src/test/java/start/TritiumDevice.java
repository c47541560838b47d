package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import com.LogiaGroup.LogiaDeck.InstallerProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * --tritium: a device whose installer is the operator's installer app (its stand-in in stubs/) rather
 * than the family's: preinstalled on the system image, attributed to its carrier, holding the
 * install permission, with its installer provider enabled and exported, running as its own app.
 * Set before the app's init, which reads the device's installer.
 */
public final class TritiumDevice {
  /** Whether the device's installer is the operator's app. */
  static boolean on() {
    try {
      return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(InstallerProvider.PACKAGE, 0) != null;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void install() {
    PackageInfo info = Start.systemApp(InstallerProvider.PACKAGE);
    info.versionName = "1.0";
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putString("CarrierAttribution", "Verizon");
    info.requestedPermissions = new String[] {"android.permission.INSTALL_PACKAGES"};
    info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    ProviderInfo provider = new ProviderInfo();
    provider.authority = InstallerProvider.AUTHORITY;
    provider.name = InstallerProvider.class.getName();
    provider.packageName = info.packageName;
    provider.exported = true;
    provider.applicationInfo = info.applicationInfo;
    info.providers = new ProviderInfo[] {provider};
    // It runs as its own app: in its package's context, with its data folder (its installs are that app's).
    try {
      info.applicationInfo.dataDir = java.nio.file.Files.createTempDirectory(info.packageName).toString();
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
      InstallerProvider p = new InstallerProvider();
      p.attachInfo(RuntimeEnvironment.getApplication().createPackageContext(info.packageName, 0), provider);
      ShadowContentResolver.registerProviderInternal(provider.authority, p);
    } catch (PackageManager.NameNotFoundException | java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
