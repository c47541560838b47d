/*
 * A dialog showing a title, the TOS text with tappable links, and an accept button. The
 * constructor inflates the layout and looks up the views once, so the setters work any time after
 * construction. The owner supplies the button's listener and all of the text.
 */
package com.facebook.oxygen.appmanager.ui.earlytos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.ResourceIds;

/**
 * A dialog with a title, the TOS text and a button to accept early TOS.
 */
public class EarlyTosDialog extends Dialog {

  private Button acceptButton;
  private TextView detailsView;
  private TextView titleView;
  private View acceptButtonSpace;
  /**
   * When true, the accept button stretches to the dialog's width and the spacer beside it is
   * hidden.
   */
  private final boolean fullWidthButton;

  public EarlyTosDialog(Context context, final boolean fullWidthButton) {
    super(context, ResourceIds.StyleRes.Theme_Dialog);
    this.fullWidthButton = fullWidthButton;

    // Views are set up in the constructor, so the fields are assigned before any setter can run.
    this.initViews();
  }

  @SuppressLint("BadArgument-LayoutInflater#inflate-0")
  private void initViews() {
    int layout = ResourceIds.LayoutRes.tos_experimental_dialog;
    View v = getLayoutInflater()
        .inflate(layout, (ViewGroup) null /* root view */, false /* attachToRoot */);
    super.setContentView(v);

    acceptButtonSpace = v.findViewById(ResourceIds.IdRes.accept_tos_button_space);
    acceptButton = (Button) v.findViewById(ResourceIds.IdRes.accept_tos_button);

    if (fullWidthButton) {
      acceptButtonSpace.setVisibility(View.GONE);
      // The cast expects the button's parent in this layout to be a LinearLayout. The width
      // becomes MATCH_PARENT and the params are applied again.
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) acceptButton.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      acceptButton.setLayoutParams(layoutParams);
    }

    detailsView = (TextView) v.findViewById(ResourceIds.IdRes.tos_details);
    titleView = (TextView) v.findViewById(ResourceIds.IdRes.title);
    // LinkMovementMethod makes the URL spans in the details text respond to taps.
    detailsView.setMovementMethod(LinkMovementMethod.getInstance());
    detailsView.setLinkTextColor(ContextCompat.getColor(getContext(), ResourceIds.ColorRes.tos_button_blue_default));
  }

  public void setAcceptListener(View.OnClickListener listener) {
    acceptButton.setOnClickListener(listener);
  }

  public void setAcceptText(CharSequence text) {
    acceptButton.setText(text);
  }

  public void setDetailsText(CharSequence text) {
    detailsView.setText(text);
  }

  public void setTitleText(String text) {
    titleView.setText(text);
  }
}
