package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import com.facebook.oxygen.configuration.ConfigurationContract;
import com.facebook.oxygen.installer.InstallerProvider;
import com.facebook.oxygen.installer.InstallerService;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.preloads.sdk.installer.contract.provider.ProviderContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.services.ConfigurationProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The family's apps that a device has beside the app manager, played by their stand-ins in stubs/:
 * the installer app (its API version and features, privileges, provider and bound service) and the services app
 * (its configuration provider). The launcher's --stub registers
 * each package it preinstalls here.
 */
final class StandIns {
  static void register(PackageInfo info) {
    Application app = RuntimeEnvironment.getApplication();
    if (info.packageName.equals(SdkConstants.INSTALLER_PACKAGE)) {
      info.applicationInfo.metaData.putInt("installer_api_version", InstallerProvider.API_VERSION);
      info.applicationInfo.metaData.putInt("installer_features", InstallerProvider.FEATURES);
      info.requestedPermissions = new String[] {info.requestedPermissions[0],
          "android.permission.INSTALL_PACKAGES", "android.permission.DELETE_PACKAGES",
          "android.permission.CHANGE_COMPONENT_ENABLED_STATE"};
      info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED,
          PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED,
          PackageInfo.REQUESTED_PERMISSION_GRANTED};
      provider(info, InstallerProvider.class, ProviderContract.AUTHORITY);
      shadowOf(app).setComponentNameAndServiceForBindService(InstallerContract.getServiceComponent(),
          Robolectric.buildService(InstallerService.class).create().get().onBind(null));
    } else if (info.packageName.equals(SdkConstants.SERVICES_PACKAGE)) {
      provider(info, ConfigurationProvider.class, ConfigurationContract.authority);
    }
  }

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  private static void provider(PackageInfo info, Class<? extends ContentProvider> cls, String authority) {
    ProviderInfo provider = new ProviderInfo();
    provider.authority = authority;
    provider.name = cls.getName();
    provider.packageName = info.packageName;
    info.providers = new ProviderInfo[] {provider};
    // It runs as its own app: in its package's context, with its data folder (its installs are that app's).
    try {
      info.applicationInfo.dataDir = java.nio.file.Files.createTempDirectory(info.packageName).toString();
      shadowOf(app().getPackageManager()).installPackage(info);
      ContentProvider p = ReflectionHelpers.callConstructor(cls);
      p.attachInfo(app().createPackageContext(info.packageName, 0), provider);
      ShadowContentResolver.registerProviderInternal(authority, p);
    } catch (android.content.pm.PackageManager.NameNotFoundException | java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
