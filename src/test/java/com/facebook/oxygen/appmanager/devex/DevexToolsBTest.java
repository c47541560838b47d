package com.facebook.oxygen.appmanager.devex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.gatekeeper.GatekeeperListFragment;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalListFragment;
import com.facebook.oxygen.appmanager.devex.ui.journal2.JournalDatabase;
import com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment;
import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment;
import com.facebook.oxygen.appmanager.devex.ui.restrictedmode.RestrictedModeStatusFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The second half of the developer tools, each opened in the devex host over the app's state. */
@RunWith(RobolectricTestRunner.class)
public class DevexToolsBTest {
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

  @Test
  public void gatekeeperOverrideIsStoredAndShownAgain() throws Exception {
    View screen = open(GatekeeperListFragment.class);
    ListView list = screen.findViewById(R.id.list);
    list.getChildAt(0).findViewById(R.id.override_yes).performClick();
    settle();
    assertTrue(texts(screen), texts(screen).contains("Current: true (overridden)\nRaw: YES"));
  }

  @Test
  public void preferencesListShowsStoredValues() throws Exception {
    SharedPreferences prefs =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.SHARED_PREFERENCES, app);
    prefs.edit().putString("/devex/test", "stored").commit();
    View screen = open(PreferenceListFragment.class);
    assertTrue(texts(screen), texts(screen).contains("/devex/test\nstored"));
  }

  @Test
  public void periodicWorkListsTheRegisteredTasks() throws Exception {
    View screen = open(PeriodicWorkListFragment.class);
    assertTrue(texts(screen), texts(screen).contains("ConnectivityBound"));
    assertTrue(texts(screen), texts(screen).contains("BatteryBound"));
  }

  @Test
  public void restrictedModeStatusReadsTheStatusFile() throws Exception {
    View screen = open(RestrictedModeStatusFragment.class);
    assertTrue(texts(screen), texts(screen).contains("< file is missing>"));
  }

  @Test
  public void journalListsStoredEvents() throws Exception {
    ContentValues row = new ContentValues();
    row.put("event", "install_done");
    row.put("timestamp", 0L);
    row.put("data", "com.example.app");
    JournalDatabase db = InjectorRegistry.getInstance(BindingIds.BindingKeys.JOURNAL_DATABASE_ID, app);
    Thread writer = new Thread(() -> db.getDatabase().insert("journal", null, row));
    writer.start();
    writer.join();
    View screen = open(JournalListFragment.class);
    assertTrue(texts(screen), texts(screen).contains("1\n"));
    assertTrue(texts(screen), texts(screen).contains("install_done"));
  }
}
