/*
 * Checks how the device ID store picks and keeps its ID. By default it uses a generated UUID kept
 * under "/device_id" in the default shared preferences. A value under "/shared/device_id" in the
 * injected key-value store takes precedence over that. After a reset, with the shared value gone,
 * the next read gives a new ID, and the writer path stores whatever it is given in lower case.
 */
package com.facebook.preloads.platform.common.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.preloads.platform.common.prefs.store.KeyValueStore;
import com.google.common.collect.ImmutableList;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdStoreTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ServiceLocator.create(app, ImmutableList.<Module>of(new AppRootModule()));
  }

  private DeviceIdStore store() {
    return InjectorRegistry.getInstance(BindingKeys.DEVICE_ID_STORE, app);
  }

  @Test
  public void deviceIdIsMadeOnceAndKeptInPreferences() {
    String id = InjectorRegistry.getInstance(BindingKeys.DEVICE_ID, app);

    // UUID.fromString throws on text that is not in UUID form, so this call is the format
    // assertion.
    UUID.fromString(id);
    assertEquals(id, store().getDeviceId());
    // Reading the preferences directly shows the ID was persisted, and not only held by the store.
    assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString("/device_id", null));
  }

  @Test
  public void sharedIdIsAdoptedAndResetGivesANewOne() {
    KeyValueStore shared = InjectorRegistry.getInstance(BindingKeys.KEY_VALUE_STORE, app);
    shared.putString("/shared/device_id", "shared-id");
    assertEquals("shared-id", store().getDeviceId());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // The shared value is cleared before the reset so that the fresh ID cannot come from it.
    shared.putString("/shared/device_id", null);
    store().resetDeviceId();
    String fresh = store().getDeviceId();
    assertNotEquals("shared-id", fresh);
    // The new ID replaces the old one under the same "/device_id" key.
    assertEquals(fresh, prefs.getString("/device_id", null));
  }

  @Test
  public void writerStoresTheIdLowercased() {
    DeviceIdWriter writer = InjectorRegistry.getInstance(BindingKeys.DEVICE_ID_WRITER, app);
    writer.setDeviceId("ABC-Def");

    // "ABC-Def" is expected to come back as "abc-def".
    assertEquals("abc-def", store().getDeviceId());
  }
}
