/*
 * Robolectric tests of the screen shown after a report action. Each test builds the activity with
 * an intent that carries a result code extra, then reads the title and body text views. A code of
 * 1 gives the sent title and the success text, and a click on done finishes the activity. A code
 * of 2 gives the not-sent title.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import com.facebook.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The result screen after sending a report. */
@RunWith(RobolectricTestRunner.class)
public class ActionCompletedActivityTest {

  /**
   * Start.awaitInit runs on the application before any activity is built. setup() then drives the
   * activity through create, start and resume, so findViewById finds its inflated views.
   */
  private ActionCompletedActivity show(int resultCode) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    Intent intent = new Intent(app, ActionCompletedActivity.class)
        .putExtra("com.facebook.appmanager.result_code", resultCode);
    return Robolectric.buildActivity(ActionCompletedActivity.class, intent).setup().get();
  }

  private static String text(ActionCompletedActivity activity, int id) {
    // Every id passed here must name a TextView, or the cast throws.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void sentReportShowsSuccessAndDoneClosesTheScreen() throws Exception {
    ActionCompletedActivity activity = show(1);
    assertEquals(activity.getString(R.string.appmanager_report_sent_title), text(activity, R.id.title));
    assertEquals(activity.getString(R.string.appmanager_finished_activity_success_text),
        text(activity, R.id.finished_text));

    activity.findViewById(R.id.done).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void anyOtherCodeShowsNotSent() throws Exception {
    // Here 2 stands for any code other than 1, and only the title is checked.
    ActionCompletedActivity activity = show(2);
    assertEquals(activity.getString(R.string.appmanager_report_not_sent_title), text(activity, R.id.title));
  }
}
