/*
 * Extends InstallDialog with a vertical layout: a status line above a horizontal progress bar
 * scaled 0 to 100, and only the primary button in use. setState keeps the status text, button
 * label and bar visibility in step with the state it stores. onClick reads that state to decide
 * whether the button cancels the install or opens the app.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.R;

/**
 * Shows the download and install of one app: a status line and a bar, with a cancel button while
 * it runs and an open button once it has completed.
 */
public class InstallProgressDialog extends InstallDialog implements View.OnClickListener {
  private final TextView statusView;
  private final ProgressBar progressBar;
  /**
   * Set only through setState, which the constructor reaches through reset, so it is not null
   * after construction.
   */
  private InstallProgressState state;
  /**
   * Must be set before the button is clicked, since onClick calls it without a null check.
   */
  private InstallDialogListener listener;

  public InstallProgressDialog(Context context) {
    super(context);
    addTitleView(getLayoutInflater().inflate(R.layout.install_dialog_title_bar_no_icon, null));
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    statusView = new TextView(context);
    // The horizontal style gives a determinate bar; a max of 100 lets callers pass whole
    // percentages.
    progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(100);
    content.addView(statusView);
    content.addView(progressBar);
    addContentView(content);
    // The dialog handles its own primary button, and the secondary button is hidden because cancel
    // and open share that one button.
    setPrimaryClickListener(this);
    setSecondaryVisible(false);
    // reset runs last because setState writes to statusView and progressBar, which must already
    // exist.
    reset();
  }

  public void setListener(InstallDialogListener listener) {
    this.listener = listener;
  }

  /** Back to the start of a download: no progress, cancel button. */
  public void reset() {
    progressBar.setProgress(0);
    setState(InstallProgressState.DOWNLOADING);
  }

  public void setProgress(int percent) {
    // The value goes straight to the bar, whose max is 100; for example, 40 fills two-fifths of
    // it.
    progressBar.setProgress(percent);
  }

  public void setState(InstallProgressState state) {
    this.state = state;
    if (state == InstallProgressState.DOWNLOADING) {
      statusView.setText(R.string.appmanager_install_progress_downloading);
      setPrimaryText(R.string.appmanager_dialog_cancel);
    } else if (state == InstallProgressState.INSTALLING) {
      statusView.setText(R.string.appmanager_install_progress_installing);
      setPrimaryText(R.string.appmanager_dialog_cancel);
    } else {
      // Reached only for COMPLETED, which turns the button from cancel into open.
      statusView.setText(R.string.appmanager_notif_installed);
      setPrimaryText(R.string.appmanager_install_open_app);
    }
    // GONE takes the bar out of the layout once the install is done, rather than leaving an empty
    // gap.
    progressBar.setVisibility(state == InstallProgressState.COMPLETED ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onClick(View view) {
    // DOWNLOADING and INSTALLING both fall to the cancel path.
    if (state == InstallProgressState.COMPLETED) {
      listener.onOpenAppClicked();
    } else {
      listener.onCancelInstallClicked();
    }
  }
}
