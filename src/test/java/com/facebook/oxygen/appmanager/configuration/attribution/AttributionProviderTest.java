/*
 * Queries the attribution provider through its content URIs. The root URI must give attribution
 * JSON whose installation_id is the injected device id, and the device id URI must give the id
 * itself. The attribution_info path must give device_id and is_restricted columns that match
 * RestrictedModeController. An unknown path must be refused.
 */
package com.facebook.oxygen.appmanager.configuration.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.preloads.sdk.firstparty.attribution.AttributionContract;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The attribution provider, queried through its authority as the family's apps do. */
@RunWith(RobolectricTestRunner.class)
public class AttributionProviderTest {
  private ContentResolver resolver;
  private String deviceId;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    resolver = app.getContentResolver();
    // The injected device id that each answer is compared against.
    deviceId = InjectorRegistry.getInstance(BindingKeys.DEVICE_ID, app);
  }

  private String firstString(Uri uri, String column) {
    // Try-with-resources closes the cursor, and the assert requires at least one row.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
  }

  @Test
  public void rootAndDeviceIdAndPeriodicInfoAnswerForThisDevice() throws Exception {
    JSONObject attribution = new JSONObject(firstString(AttributionContract.CONTENT_URI, "attribution_json"));
    assertEquals(deviceId, attribution.getString("installation_id"));
    // getString reads this value as the text "null".
    assertEquals("null", attribution.getString("partner_id"));
    assertTrue(attribution.getJSONObject("oxygen_packages_detail").length() > 0);

    // The device id URI uses the same attribution_json column but holds only the bare id.
    assertEquals(deviceId, firstString(AttributionContract.DEVICE_ID_URI, "attribution_json"));

    Uri info = Uri.withAppendedPath(AttributionContract.CONTENT_URI, "attribution_info");
    try (Cursor cursor = resolver.query(info, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // Both names and order are fixed, which is why the values below are read by index.
      assertEquals(Arrays.asList("device_id", "is_restricted"), Arrays.asList(cursor.getColumnNames()));
      assertEquals(deviceId, cursor.getString(0));
      RestrictedModeController restrictedMode =
          InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, RuntimeEnvironment.getApplication());
      // is_restricted is 1 when the controller reports restricted and 0 otherwise.
      assertEquals(restrictedMode.isRestricted() ? 1 : 0, cursor.getInt(1));
    }
  }

  @Test
  public void unknownPathIsRefused() {
    // A path the provider does not know must throw IllegalArgumentException rather than return a
    // cursor.
    Uri unknown = Uri.withAppendedPath(AttributionContract.CONTENT_URI, "sim_history");
    assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
  }
}
