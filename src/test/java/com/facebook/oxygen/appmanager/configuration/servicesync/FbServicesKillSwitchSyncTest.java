/*
 * Tests FbServicesKillSwitchSync, which registers for package changes of the services app and
 * pushes the FBNS kill switch into that app's configuration provider. The kill switch flag is
 * forced on, so a push stores 1. The provider is registered only after the first sync, so only a
 * later package change can deliver the value. Without the provider, nothing is stored.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.facebook.oxygen.services.ConfigurationProvider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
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
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    // Forcing the soft kill switch on makes any push carry the value 1.
    flags.setOverride("appmanager_fbns_soft_killswitch", TriState.YES);
  }

  /** As the periodic work runs it: registers for the services app's changes and pushes once. */
  private void runSync() {
    // The sync is built on this app's own injector.
    InjectionContext injector = ServiceLocator.get(app);
    new FbServicesKillSwitchSync(injector).run();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void packageChanged(String packageName) {
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + packageName)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The FBNS kill switch in the services app's configuration, or null without the app. */
  private Integer fbnsKillSwitch() {
    // The query returns a null cursor while no provider is registered for the authority.
    try (Cursor c = app.getContentResolver().query(ConfigurationContract.contentUri, null, null, null, null)) {
      int column = c == null ? -1 : c.getColumnIndex(ConfigurationContract.SettingKeys.fbnsKillSwitch);
      // Null when there is no cursor, no kill switch column or no row; otherwise the stored int.
      return column < 0 || !c.moveToFirst() ? null : c.getInt(column);
    }
  }

  @Test
  public void servicesPackageChangePushesTheFbnsKillSwitchAgain() {
    // The sync runs while the services app's provider does not exist yet, so its first push lands
    // nowhere.
    runSync();
    // Registering ConfigurationProvider under its authority stands for the services app being
    // present.
    Robolectric.buildContentProvider(ConfigurationProvider.class).create(ConfigurationContract.authority);
    assertNull(fbnsKillSwitch());

    // The package change makes the registered sync push again, now to a provider that exists.
    packageChanged(SdkConstants.SERVICES_PACKAGE);

    assertEquals(Integer.valueOf(1), fbnsKillSwitch());
  }

  @Test
  public void withoutTheServicesAppNothingIsPushed() {
    runSync();
    // The provider is never registered, so even the push after the change has nowhere to go.
    packageChanged(SdkConstants.SERVICES_PACKAGE);

    assertNull(fbnsKillSwitch());
  }
}
