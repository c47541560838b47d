/*
 * Tests the internal fragment host activity. An intent made by createIntent for ListFragment, with
 * one extra added, must end up showing a ListFragment in the container with that extra among its
 * arguments. An intent that names a class which does not exist must make activity setup throw.
 */
package com.facebook.oxygen.appmanager.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import com.facebook.R;
import com.facebook.oxygen.appmanager.internal.common.FragmentHostActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The internal host shows the fragment its intent names, with the intent's extras. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostActivityTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void theNamedFragmentIsHostedWithTheExtras() {
    Intent intent = FragmentHostActivity.createIntent(app, ListFragment.class).putExtra("k", "v");
    FragmentHostActivity activity =
        Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();

    // The host places its fragment in fragment_container, so the test looks it up by that id.
    Fragment hosted = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    assertEquals(ListFragment.class, hosted.getClass());
    // The intent's extras become the hosted fragment's arguments.
    assertEquals("v", hosted.getArguments().getString("k"));
  }

  @Test
  public void anUnknownClassEndsTheScreen() {
    // Built by hand with the "fragment_class" extra instead of createIntent, so the name does not
    // have to be a real class.
    Intent intent = new Intent(app, FragmentHostActivity.class).putExtra("fragment_class", "no.Such");
    // The failed class lookup surfaces during setup as a RuntimeException.
    assertThrows(RuntimeException.class,
        () -> Robolectric.buildActivity(FragmentHostActivity.class, intent).setup());
  }
}
