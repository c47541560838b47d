package com.facebook.oxygen.appmanager.devex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.facebook.R;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.factorysettings.FactorySettingsFragment;
import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** A devex settings editor stores its edit, and the preferences viewer shows it (own process). */
@RunWith(RobolectricTestRunner.class)
public class DevexEditorsTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  private View open(Class<? extends Fragment> fragment) throws InterruptedException {
    FragmentHostActivity activity = Robolectric.buildActivity(
        FragmentHostActivity.class, FragmentHostActivity.createIntent(app, fragment)).setup().get();
    settle();
    return activity.findViewById(R.id.fragment_container);
  }

  private static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  private static String texts(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText() + "\n";
    }
    StringBuilder sb = new StringBuilder();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        sb.append(texts(group.getChildAt(i)));
      }
    }
    return sb.toString();
  }

  /** Lets the main looper and the app's executors run until the screen shows the text. */
  private static void assertShows(View screen, String text) throws InterruptedException {
    for (int i = 0; i < 300 && !texts(screen).contains(text); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(texts(screen), texts(screen).contains(text));
  }

  @Test
  public void factorySimulationSwitchIsStoredAndShownInThePreferences() throws Exception {
    CheckBox simulate = open(FactorySettingsFragment.class).findViewById(R.id.simulate);
    simulate.performClick();
    settle();
    View prefs = open(PreferenceListFragment.class);
    ((TextView) prefs.findViewById(R.id.filterable_list_filter)).setText("simulation");
    settle();
    assertShows(prefs, "/factorysettings/simulation\ntrue");
  }
}
