/*
 * Checks under Robolectric that the constants in ResourceIds reach the app's resources: one test
 * loads a sample and compares contents, the other walks the public nested classes by reflection
 * and checks each constant's resource type and entry name.
 */
package com.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The plain Application stands in until AppManagerApplication is in the build.
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final Resources res = context.getResources();

  /**
   * Uses one loader per resource kind, so each constant is checked against a resource of the kind
   * it names; the string with 12 also checks that the format argument is filled in.
   */
  @Test
  public void numbersFindTheResourcesTheyName() {
    assertEquals("App Manager", res.getString(ResourceIds.StringRes.appmanager_app_name));
    assertEquals("12 MB", res.getString(ResourceIds.StringRes.byte_size_mb, 12));
    assertEquals(0xFFFFFFFF, res.getColor(ResourceIds.ColorRes.app_background, null));
    View layout = LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.fragment_list, null);
    assertEquals(ResourceIds.LayoutRes.fragment_list, layout.getSourceLayoutResId());
    assertNotNull(res.getDrawable(ResourceIds.iconIds[0], null));
    assertNotNull(res.getDrawable(ResourceIds.MipmapRes.fb4a_icon, null));
    assertNotNull(AnimationUtils.loadAnimation(context, ResourceIds.AnimRes.enter_from_right));
  }

  @Test
  public void everyNumberCarriesItsNameAndType() throws Exception {
    for (Class<?> group : ResourceIds.class.getClasses()) {
      // Skipped because its field holds an array, not a single id; the array is compared whole
      // with R.styleable at the end.
      if (group == ResourceIds.StyleableGlyphButton.class) {
        continue;
      }
      // The type comes from the class name: "StringRes" gives "string" and "AnimRes" gives "anim".
      String type = group.getSimpleName().replace("Res", "").toLowerCase();
      for (Field field : group.getFields()) {
        // getInt(null) needs each field to be a static int; any other field throws and fails the
        // test.
        int id = field.getInt(null);
        String where = group.getSimpleName() + "." + field.getName();
        assertEquals(where, type, res.getResourceTypeName(id));
        // Entry names may hold dots that field names cannot, so dots become underscores: an entry
        // "a.b" matches a field a_b.
        assertEquals(where, field.getName(), res.getResourceEntryName(id).replace('.', '_'));
      }
    }
    assertArrayEquals(ResourceIds.StyleableGlyphButton.GlyphButton, R.styleable.GlyphButton);
  }
}
