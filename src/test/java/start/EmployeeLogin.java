/*
 * Sets up, from command-line style options, a family app's dogfooding provider and the login it
 * keeps. employee registers a provider under the package's SSO authority, attaches a
 * DogfoodingContentProvider running in that package's context, and makes it reachable through
 * Robolectric's content resolver. user records a UID=TOKEN pair. Both call login, which writes
 * only once both values are known, so the two options can come in either order.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import com.facebook.oxygen.preloads.integration.authority.SsoProviderAuthority;
import com.facebook.oxygen.preloads.integration.dogfooding.DogfoodingContentProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * --employee PKG: the family app PKG (a --stub given before it) declares its dogfooding provider,
 * played by its stand-in in stubs/ in PKG's own context; --user UID=TOKEN is the employee logged in
 * to it, kept in the app's preferences as its login leaves them.
 */
final class EmployeeLogin {
  /**
   * Static state held across option calls; each field stays null until its option has been seen.
   */
  private static String packageName;
  private static String user;

  static void employee(String p) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(p);
    // The package has to be registered already, which is why --stub must come first.
    if (info == null) {
      throw new IllegalArgumentException("--employee " + p + " needs --stub " + p + " before it");
    }
    ProviderInfo provider = new ProviderInfo();
    provider.authority = SsoProviderAuthority.get(p);
    provider.name = DogfoodingContentProvider.class.getName();
    provider.packageName = p;
    provider.applicationInfo = info.applicationInfo;
    try {
      // A package with no data directory is given a temporary one, so storage opened through its
      // package context has somewhere to live.
      if (info.applicationInfo.dataDir == null) {
        info.applicationInfo.dataDir = java.nio.file.Files.createTempDirectory(p).toString();
      }
      shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
      DogfoodingContentProvider standIn = new DogfoodingContentProvider();
      // Attaching with the package's own context puts the provider's storage under PKG, not under
      // the host app.
      standIn.attachInfo(app.createPackageContext(p, 0), provider);
      ShadowContentResolver.registerProviderInternal(provider.authority, standIn);
    } catch (android.content.pm.PackageManager.NameNotFoundException | java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    packageName = p;
    login();
  }

  static void user(String uidAndToken) {
    user = uidAndToken;
    login();
  }

  private static void login() {
    if (packageName == null || user == null) {
      return;
    }
    try {
      // Splitting with a limit of 2 keeps any later "=" in the token: "42=ab=c" gives uid "42" and
      // token "ab=c", while text with no "=" becomes the uid and stores a null token.
      RuntimeEnvironment.getApplication().createPackageContext(packageName, 0)
          .getSharedPreferences("dogfooding", 0).edit()
          .putString("uid", user.split("=", 2)[0])
          .putString("access_token", user.contains("=") ? user.split("=", 2)[1] : null)
          .commit();
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
