/*
 * Shows the outcome of an error report. It reads an integer result code from the launching intent,
 * sets the title, icon and body text for success or failure, and wires the done button to close
 * the screen. CrashReportManagerActivity launches it with 1 for success and 2 for failure.
 */
package com.facebook.oxygen.appmanager.crashmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;

/**
 * Activity reporting the result of crash report
 */
public class ActionCompletedActivity extends Activity {

  /**
   * Must match the key that CrashReportManagerActivity.finishWithResult writes as a literal, or
   * every result would read as the default.
   */
  private static final String RESULT_CODE_EXTRA = "com.facebook.appmanager.result_code";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_action_completed);

    // A missing extra yields 0, which falls into the failure branch of each show method, so such
    // an intent shows the not-sent title, the alert icon and the fail text.
    int reportResultCode = getIntent().getIntExtra(RESULT_CODE_EXTRA, 0);
    showResultTitle(reportResultCode);
    showResultIcon(reportResultCode);
    showResultText(reportResultCode);
    bindDoneButton();
  }

  // A result code of 1 means the report was sent; anything else is a failure.
  private void showResultTitle(int reportResultCode) {
    final TextView titleTextView = (TextView) findViewById(R.id.title);
    if (reportResultCode == 1) {
      titleTextView.setText(R.string.appmanager_report_sent_title);
    } else {
      titleTextView.setText(R.string.appmanager_report_not_sent_title);
    }
  }

  private void showResultIcon(int reportResultCode) {
    final ImageView iconView = (ImageView) findViewById(R.id.icon);
    if (reportResultCode == 1) {
      iconView.setImageResource(R.drawable.success_logo);
    } else {
      iconView.setImageResource(android.R.drawable.ic_dialog_alert);
    }
  }

  private void showResultText(int reportResultCode) {
    final TextView finishedTextView = (TextView) findViewById(R.id.finished_text);
    if (reportResultCode == 1) {
      finishedTextView.setText(
          getString(R.string.appmanager_finished_activity_success_text));
    } else {
      finishedTextView.setText(
          getString(R.string.appmanager_finished_activity_fail_text));
    }
  }

  /**
   * The listener keeps a reference to this activity so a click can finish it.
   */
  private void bindDoneButton() {
    final Button done = (Button) findViewById(R.id.done);
    done.setOnClickListener(
        new ActionCompletedDoneListener(
            this));
  }

}
