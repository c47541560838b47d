package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.ResourceIds;

/**
 * A Dialog with some information about TFL, that asks the user explicitly
 * whether they would like to try TFL.
 */
public class TryFacebookLiteDialog extends InstallDialog {
  /**
   * Assigned in initViews, which the constructor calls, so setDescription works right after
   * construction.
   */
  private TextView description;

  /**
   * Constructor that initializes the Views and sets up listeners.
   *
   * @param context The context used to inflate the Views.
   */
  public TryFacebookLiteDialog(Context context) {
    super(context);
    initViews();
  }

  /**
   * Initializes the Views of the dialog and sets up the listeners.
   */
  private void initViews() {
    // Inflated without a parent. The view is attached through addContentView.
    View contentView = getLayoutInflater()
        .inflate(ResourceIds.LayoutRes.try_fb_lite_dialog, null);

    description = (TextView)contentView.findViewById(ResourceIds.IdRes.description);

    addContentView(contentView);

    View titleView = getLayoutInflater()
        .inflate(ResourceIds.LayoutRes.install_dialog_title_bar_no_icon, null);
    addTitleView(titleView);

    // The secondary button cancels the dialog.
    setSecondaryClickListener(new TryFacebookLiteCancelListener(this));

    // Only the secondary button is made visible here. The primary button's visibility is left to
    // setPrimaryButtonVisible.
    setSecondaryVisible(true);
  }

  /**
   * @param text The text to be shown as the description of the dialog.
   */
  public void setDescription(CharSequence text) {
    description.setText(text);
  }

  /**
   * Only a setter is exposed - there is no reason for clients to ever want to
   * change the text on a button.
   *
   * @param resourceId The ResourceId of the string to be shown on the primary
   *     button.
   */
  public void setPrimaryButtonText(int resourceId) {
    setPrimaryText(resourceId);
  }

  /**
   * @param visible The visibility to be set on the Primary button.
   */
  public void setPrimaryButtonVisible(boolean visible) {
    setPrimaryVisible(visible);
  }

  /**
   * @param listener The listener to be called when the primary button is
   *     pressed, after the dialog is dismissed.
   */
  public void setPrimaryButtonListener(final View.OnClickListener listener) {
    // The wrapper dismisses this dialog before passing the click on, so the listener always runs
    // after dismissal.
    setPrimaryClickListener(new TryFacebookLiteButtonListener(this, listener));
  }
}
