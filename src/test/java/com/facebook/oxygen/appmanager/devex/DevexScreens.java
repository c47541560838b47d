/*
 * Shared helpers that the devex tests import statically. open builds FragmentHostActivity around a
 * fragment class or a ready intent and returns the fragment container. settle, click and
 * assertShows let the main looper and other threads run. texts flattens a view tree into its
 * strings, one per line, which is what the tests search.
 */
package com.facebook.oxygen.appmanager.devex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.facebook.R;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens a developer tool in the devex host and reads what its screen shows. */
final class DevexScreens {
  private DevexScreens() {}

  static View open(Class<? extends Fragment> fragment) throws InterruptedException {
    // Goes through the host's own createIntent, so the fragment class is packed the way the host
    // expects.
    return open(FragmentHostActivity.createIntent(RuntimeEnvironment.getApplication(), fragment));
  }

  static View open(Intent intent) throws InterruptedException {
    FragmentHostActivity activity =
        Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
    settle();
    return activity.findViewById(R.id.fragment_container);
  }

  static void settle() throws InterruptedException {
    // A fixed wait of 20 rounds, about one second. Each round idles the main looper and then
    // sleeps 50 ms, so work on other threads can post back.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  /**
   * Walks the tree depth-first in child order. Each TextView, which includes buttons and check
   * boxes, adds its text and a newline; other leaves add nothing. For example, a group holding
   * TextViews "a" and "b" yields "a\nb\n".
   */
  static String texts(View view) {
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

  static void click(View root, int id) throws InterruptedException {
    root.findViewById(id).performClick();
    settle();
  }

  /** Lets the main looper and the app's executors run until the screen shows the text. */
  static void assertShows(View screen, String text) throws InterruptedException {
    // Unlike settle, this loop stops as soon as the text appears, after at most 300 rounds (about
    // 15 seconds). On failure, the assertion message is the screen's whole text.
    for (int i = 0; i < 300 && !texts(screen).contains(text); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(texts(screen), texts(screen).contains(text));
  }
}
