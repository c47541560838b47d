/*
 * A single Robolectric test covers two screens. It ticks the simulate box on the factory settings
 * screen and lets pending work run. It then opens the preferences viewer, filters the list for
 * "simulation", and expects the stored key with the value true. Both screens are opened through
 * DevexScreens.open in the devex host activity.
 */
package com.facebook.oxygen.appmanager.devex;

import static com.facebook.oxygen.appmanager.devex.DevexScreens.*;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.facebook.R;
import com.facebook.oxygen.appmanager.devex.ui.factorysettings.FactorySettingsFragment;
import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

  @Test
  public void factorySimulationSwitchIsStoredAndShownInThePreferences() throws Exception {
    CheckBox simulate = open(FactorySettingsFragment.class).findViewById(R.id.simulate);
    simulate.performClick();
    // settle() idles the main looper and sleeps, which gives the edit time to be stored before the
    // viewer reads it.
    settle();
    View prefs = open(PreferenceListFragment.class);
    ((TextView) prefs.findViewById(R.id.filterable_list_filter)).setText("simulation");
    // The filter text narrows the list, and settle lets the filtering run before the check.
    settle();
    assertShows(prefs, "/factorysettings/simulation\ntrue");
  }
}
