package com.facebook.oxygen.appmanager.configuration.servicesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.configuration.ConfigurationContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The FBNS kill switch follows the services app's package changes into its configuration. */
@RunWith(RobolectricTestRunner.class)
public class FbServicesKillSwitchSyncTest {
  /** The services app's configuration provider: keeps what the app manager pushes. */
  public static class ServicesConfiguration extends ContentProvider {
    static final List<ContentValues> pushed = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      pushed.add(values);
      return 1;
    }
  }

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ServicesConfiguration.pushed.clear();
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    flags.setOverride("appmanager_fbns_soft_killswitch", TriState.YES);
  }

  /** As the periodic work runs it: registers for the services app's changes and pushes once. */
  private void runSync() {
    InjectionContext injector = ServiceLocator.get(app);
    new FbServicesKillSwitchSync(injector).run();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void packageChanged(String packageName) {
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + packageName)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void servicesPackageChangePushesTheFbnsKillSwitchAgain() {
    Robolectric.buildContentProvider(ServicesConfiguration.class).create(ConfigurationContract.authority);
    runSync();
    int pushes = ServicesConfiguration.pushed.size();
    assertTrue(pushes >= 1);

    packageChanged(SdkConstants.SERVICES_PACKAGE);

    assertTrue(ServicesConfiguration.pushed.size() > pushes);
    ContentValues last = ServicesConfiguration.pushed.get(ServicesConfiguration.pushed.size() - 1);
    assertEquals(Integer.valueOf(1), last.getAsInteger(ConfigurationContract.SettingKeys.fbnsKillSwitch));
  }

  @Test
  public void withoutTheServicesAppNothingIsPushed() {
    runSync();
    packageChanged(SdkConstants.SERVICES_PACKAGE);

    assertTrue(ServicesConfiguration.pushed.isEmpty());
  }
}
