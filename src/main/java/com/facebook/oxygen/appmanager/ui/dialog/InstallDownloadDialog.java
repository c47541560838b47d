/*
 * Download confirmation dialog built on InstallDialog. The base constructor inflates the shell,
 * then initViews adds a download body and a title bar without an icon and wires the check box row.
 * A tap on the check box text row toggles the box through CheckBoxToggleListener, and every layout
 * pass of that row calls updateCheckBoxGravity through ContentLayoutListener. Both listeners are
 * attached in the constructor, removed when the window detaches and attached again when it
 * attaches. The primary button, set through setPrimaryCallback, switches to a download animation
 * and dismisses before the caller's ActionCallback runs.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.R;

public class InstallDownloadDialog extends InstallDialog {

  private TextView descriptionView;
  private TextView warningView;
  private TextView subtitleView;

  private LinearLayout checkBoxLayout;
  private LinearLayout checkBoxTextLayout;
  /**
   * Package-private so that CheckBoxToggleListener can flip it.
   */
  CheckBox checkBox;
  private TextView checkBoxTitleView;
  private TextView checkBoxDescriptionView;

  /**
   * The listener instances are kept so the same objects can be removed and re-added across detach
   * and attach.
   */
  private View.OnLayoutChangeListener layoutChangeListener;
  private View.OnClickListener checkBoxClickListener;


  public InstallDownloadDialog(Context context) {
    super(context);
    // This private initViews runs after InstallDialog's own private initViews, so the shell and
    // its content container already exist.
    initViews();
  }

  private void initViews() {
    View customView = this.getLayoutInflater().inflate(R.layout.install_download_dialog, null);
    addContentView(customView);

    View titleViewContent = this.getLayoutInflater().inflate(R.layout.install_dialog_title_bar_no_icon, null);
    addTitleView(titleViewContent);

    // These three views are searched across the whole dialog window; the rest are searched only
    // inside customView.
    descriptionView = (TextView) findViewById(R.id.app_description);
    warningView = (TextView) findViewById(R.id.data_warning);
    subtitleView = (TextView) findViewById(R.id.subtitle);
    checkBoxLayout = customView.findViewById(R.id.check_box_layout);
    checkBoxTextLayout = customView.findViewById(R.id.check_box_text_layout);
    checkBox = customView.findViewById(R.id.check_box);
    checkBoxTitleView = customView.findViewById(R.id.check_box_text_title);
    checkBoxDescriptionView = customView.findViewById(R.id.check_box_text_description);
    layoutChangeListener = new ContentLayoutListener(this);
    checkBoxClickListener = new CheckBoxToggleListener(this);
    attachListeners();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Removing before re-adding keeps the layout listener from being registered a second time on
    // top of the constructor's registration.
    checkBoxTextLayout.removeOnLayoutChangeListener(layoutChangeListener);
    attachListeners();
  }

  /**
   * Removes the listeners attached in the constructor. They are re-attached if the dialog is
   * shown again.
   */
  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    checkBoxTextLayout.removeOnLayoutChangeListener(layoutChangeListener);
    checkBoxTextLayout.setOnClickListener(null);
  }

  public void setDescription(CharSequence description) {
    descriptionView.setText(description);
  }

  public void setDescriptionWithLinks(CharSequence description) {
    descriptionView.setText(description);
    // LinkMovementMethod makes the ClickableSpans in the text respond to taps.
    descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public void setPrimaryCallback(ActionCallback callback) {
    // Replaces any earlier primary listener with one that animates, dismisses and then calls the
    // callback.
    setPrimaryClickListener(new DownloadDismissListener(this, callback));
  }

  public void setSubtitle(String subtitle) {
    subtitleView.setText(subtitle);
    // The subtitle is made visible even when the string is empty.
    subtitleView.setVisibility(View.VISIBLE);
  }

  public void setDescriptionMovementMethod(MovementMethod movementMethod) {
    descriptionView.setMovementMethod(movementMethod);
  }

  public void setCheckBoxLayoutVisible(boolean visible) {
    if (visible) {
      checkBoxLayout.setVisibility(View.VISIBLE);
    } else {
      checkBoxLayout.setVisibility(View.GONE);
    }
  }

  public boolean isChecked() {
    return checkBox.isChecked();
  }

  private void attachListeners() {
    checkBoxTextLayout.addOnLayoutChangeListener(layoutChangeListener);
    checkBoxTextLayout.setOnClickListener(checkBoxClickListener);
  }

  // Centers the check box next to a single line of text, otherwise aligns it to the top
  final void updateCheckBoxGravity() {
    // getLineCount is 0 before the view has been laid out, and that also counts as a single line
    // here.
    boolean isSingleLine = checkBoxDescriptionView.getLineCount() < 2;
    boolean isTitleNotVisible = checkBoxTitleView.getVisibility() == View.GONE;
    // Example: a one-line description with a hidden title centers both layouts with no padding.
    // Two or more lines, or a visible title, pin both layouts to the top with the dimen as top
    // padding.
    if (isSingleLine && isTitleNotVisible) {
      checkBoxLayout.setGravity(Gravity.CENTER_VERTICAL);
      checkBoxTextLayout.setGravity(Gravity.CENTER_VERTICAL);
      checkBoxTextLayout.setPadding(0, 0, 0, 0);
    } else {
      checkBoxLayout.setGravity(Gravity.TOP);
      checkBoxTextLayout.setGravity(Gravity.TOP);
      checkBoxTextLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.appmanager_checkbox_padding), 0, 0);
    }
  }

  /**
   * Run only after the primary button's delayed dismiss.
   */
  public interface ActionCallback {
    void onAction();
  }
}
