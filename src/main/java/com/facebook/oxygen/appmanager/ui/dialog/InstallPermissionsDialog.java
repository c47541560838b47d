/*
 * Extends InstallDialog with a content area that switches between a spinner, an expandable
 * permissions list and a retry panel. It also adds a title bar holding an icon, an optional
 * subtitle and a right-side action button. The constructor inflates both layouts and resolves
 * every view before any setter can run, then starts in LOADING with a dark color as the icon.
 * Callers fill the list through setPermissionsAdapter and move between states with setMode, and
 * the retry listener is attached to the inherited primary button. Once attached to a window, the
 * dialog's height is set to three quarters of the screen.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.R;

public class InstallPermissionsDialog extends InstallDialog {

  /**
   * Defines whether we're loading app permissions or showing them.
   */
  public enum Mode {
    /**
     * Each value makes exactly one of the progress bar, the permissions list and the retry
     * container visible in setMode.
     */
    LOADING,
    LOADED,
    FAILED
  }

  public interface RetryListener {
    void onRetry();
  }

  /**
   * refreshPrimaryButton combines this with non-empty button text to decide whether the action
   * button is shown.
   */
  private boolean buttonVisible = true;

  private Mode mode;
  private ExpandableListView permissionsList;
  private ProgressBar progressBar;
  private LinearLayout retryContainer;
  private TextView retryMessage;
  private Button retryButton;
  private TextView networkSettingsText;
  private ImageView iconView;
  private TextView subtitleView;
  private Button actionButton;

  public InstallPermissionsDialog(Context context) {
    super(context);
    setUpLayout();
  }

  private void setUpLayout() {
    View content = getLayoutInflater().inflate(R.layout.install_permissions_dialog, null);
    addContentView(content);
    View titleView = getLayoutInflater().inflate(R.layout.install_dialog_title_bar, null);
    addTitleView(titleView);

    // All content views must be resolved before the setMode call below, which reads three of them.
    this.permissionsList = (ExpandableListView) content.findViewById(R.id.app_permissions_list);
    this.progressBar = (ProgressBar) content.findViewById(R.id.app_permissions_progress);
    this.retryContainer = (LinearLayout) content.findViewById(R.id.app_permissions_retry_container);
    this.retryMessage = (TextView) content.findViewById(R.id.app_permissions_retry_message);
    this.retryButton = (Button) content.findViewById(R.id.app_permissions_retry_button);
    this.networkSettingsText =
        (TextView) content.findViewById(R.id.app_permissions_network_settings);

    iconView = (ImageView) titleView.findViewById(R.id.icon);
    subtitleView = (TextView) titleView.findViewById(R.id.subtitle);
    actionButton = (Button) titleView.findViewById(R.id.right_button);

    // The initial state is LOADING, so the spinner shows until a caller switches modes.
    setMode(Mode.LOADING);

    // A color resource set as the image gives a solid dark placeholder until setIconResource or
    // setIconDrawable supplies real art.
    setIconResource(R.color.appmanager_ui_bg_dark);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    Window window = getWindow();
    WindowManager.LayoutParams attrs = window.getAttributes();
    // The height is a share of the display height and the int cast truncates it, so 1001 px gives
    // 750.75 and then 750 px.
    attrs.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.75f);
    window.setAttributes(attrs);
  }

  public void setPermissionsAdapter(ExpandableListAdapter adapter) {
    permissionsList.setAdapter(adapter);
  }

  public void setMode(Mode mode) {
    // All three views are hidden first so only the view for the new mode ends up visible; a null
    // mode leaves all three hidden.
    permissionsList.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    retryContainer.setVisibility(View.GONE);

    this.mode = mode;
    if (this.mode == Mode.LOADING) {
      progressBar.setVisibility(View.VISIBLE);
    } else if (this.mode == Mode.LOADED) {
      permissionsList.setVisibility(View.VISIBLE);
    } else if (this.mode == Mode.FAILED) {
      retryContainer.setVisibility(View.VISIBLE);
    }
  }

  public void setRetryListener(RetryListener retryListener) {
    // Retry is routed through the inherited primary button by wrapping the listener in
    // PermissionsDismissListener.
    setPrimaryClickListener(new PermissionsDismissListener(this, retryListener));
  }

  public void initViews() {
    // android.R.id.empty is looked up in the dialog's view tree, so the list shows that view
    // whenever the adapter has no items.
    permissionsList.setEmptyView(findViewById(android.R.id.empty));
  }

  /**
   * Sets the resource for the icon.
   */
  public void setIconResource(int resid) {
    iconView.setImageResource(resid);
  }

  /**
   * Sets the drawable for the icon.
   */
  public void setIconDrawable(Drawable drawable) {
    iconView.setImageDrawable(drawable);
  }

  /**
   * Sets the text for the subtitle, in resource form.
   */
  public void setSubtitleResource(int resid) {
    setSubtitle(getResources().getText(resid));
  }

  /**
   * Sets the text for the subtitle.
   */
  public void setSubtitle(CharSequence subtitle) {
    // Null or empty text hides the subtitle row instead of leaving a blank line.
    if (!TextUtils.isEmpty(subtitle)) {
      subtitleView.setText(subtitle);
      subtitleView.setVisibility(View.VISIBLE);
    } else {
      subtitleView.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the text for the primary button.
   */
  public void setButtonText(CharSequence text) {
    actionButton.setText(text);
    // Visibility is recomputed after every text change, so setting empty text hides the button.
    refreshPrimaryButton();
  }

  private void refreshPrimaryButton() {
    actionButton.setVisibility(buttonVisible && !TextUtils.isEmpty(actionButton.getText()) ? View.VISIBLE : View.GONE);
  }
}
