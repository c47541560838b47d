/*
 * Base dialog that inflates one of two shell layouts, v2 or classic, each holding a title bar, a
 * content container and a bar of three GlyphButton buttons. Subclasses fill the shell from their
 * own constructors with addContentView and addTitleView, after this constructor has inflated it. A
 * button's visibility depends on a flag and on its text: the refresh methods hide a button that
 * has no text even when its flag is set, while setSecondaryText and setTertiaryText decide from
 * the text alone. Every text or visibility change reruns updateButtonBarVisibility, so the whole
 * bar collapses once no button remains.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;

/**
 * Base dialog that can be used to show a title, some content and buttons
 */
public class InstallDialog extends Dialog {
  private FrameLayout titleBar;

  private FrameLayout contentContainer;

  private LinearLayout buttonBarLayout;

  private GlyphButton primaryButton;
  /**
   * Requested visibility, combined with the text in refreshPrimaryButton. It defaults to true, so
   * setting text alone shows the button.
   */
  private boolean primaryVisible = true;

  private GlyphButton secondaryButton;
  /**
   * Read only by refreshSecondaryButton. setSecondaryText sets visibility from the text alone, so
   * whichever of the two calls comes last decides.
   */
  private boolean secondaryVisible = true;

  private GlyphButton tertiaryButton;
  /**
   * Same rule as secondaryVisible: setTertiaryText ignores this flag, and the later call wins.
   */
  private boolean tertiaryVisible = true;

  /**
   * Fixed at construction. It picks the shell layout and, in addTitleView, a 17sp title size.
   */
  private boolean useV2Layout;

  public InstallDialog(Context context, int theme, boolean useV2Layout) {
    super(context, theme);
    this.useV2Layout = useV2Layout;
    // Runs inside the constructor, so a subclass constructor can use the shell views as soon as
    // super(...) returns.
    initViews();
  }

  public InstallDialog(Context context) {
    this (context, R.style.Theme_Dialog, false);
  }

  public InstallDialog(Context context, boolean useV2Layout) {
    this (context, R.style.Theme_Dialog, useV2Layout);
  }

  private void initViews() {
    View contentView;
    if (useV2Layout) {
      contentView = this.getLayoutInflater().inflate(R.layout.install_dialog_v2, null, false);
    } else {
      contentView = this.getLayoutInflater().inflate(R.layout.install_dialog, null, false);
    }
    // Installs the shell as the whole window content. Subclasses add their views into
    // contentContainer and titleBar instead of replacing it.
    super.setContentView(contentView);

    // Both layouts must provide all six ids. A missing one leaves its field null and fails with a
    // NullPointerException on first use.
    titleBar = contentView.findViewById(R.id.title_bar);
    contentContainer = contentView.findViewById(R.id.content);
    buttonBarLayout = contentView.findViewById(R.id.button_bar_layout);
    primaryButton = contentView.findViewById(R.id.primary_button);
    secondaryButton = contentView.findViewById(R.id.secondary_button);
    tertiaryButton = contentView.findViewById(R.id.tertiary_button);
  }

  protected Resources getResources() {
    return getContext().getResources();
  }

  @Override
  public void setTitle(int title) {
    // Uses getText, so any styling in the string resource is kept, unlike setPrimaryText(int),
    // which uses getString.
    setTitle(getResources().getText(title));
  }

  @Override
  public void setTitle(CharSequence title) {
    // The title is looked up on every call, so a view with id title must exist inside titleBar by
    // then.
    TextView titleView = ((TextView) titleBar.findViewById(R.id.title));
    titleView.setText(title);
  }

  /**
   * Example: visible=true with empty text yields GONE, not INVISIBLE, so the view takes no space.
   */
  protected void setViewVisible(boolean visible, TextView view) {
    if (visible && !TextUtils.isEmpty(view.getText())) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  protected void setButtonVisible(boolean visible, GlyphButton button) {
    if (visible && !TextUtils.isEmpty(button.getText())) {
      button.setVisibility(View.VISIBLE);
    } else {
      button.setVisibility(View.GONE);
    }
  }

  private void updateButtonBarVisibility() {
    // INVISIBLE counts as present. The bar becomes GONE only when all three buttons are GONE.
    boolean anyButtonVisible = primaryButton.getVisibility() != View.GONE || secondaryButton.getVisibility() != View.GONE
        || tertiaryButton.getVisibility() != View.GONE;
    buttonBarLayout.setVisibility(anyButtonVisible ? View.VISIBLE : View.GONE);
  }

  public void setPrimaryText(int text) {
    // getString returns plain text, so any styling in the resource is dropped.
    setPrimaryText(getResources().getString(text));
  }

  public void setPrimaryText(CharSequence text) {
    primaryButton.setText(text);
    refreshPrimaryButton();
  }

  public void setPrimaryVisible(boolean visible) {
    this.primaryVisible = visible;
    refreshPrimaryButton();
  }

  public void setPrimaryEnabled(boolean enabled) {
    primaryButton.setEnabled(enabled);
    // Focus is requested only when enabling. Disabling leaves focusability as it was.
    if (enabled) {
      primaryButton.setFocusable(true);
      primaryButton.requestFocus();
    }
  }

  /**
   * Example: the flag is true but the text is empty, so the button is hidden; if the other two
   * buttons are also GONE, the bar goes GONE too.
   */
  private void refreshPrimaryButton() {
    setButtonVisible(primaryVisible, primaryButton);
    updateButtonBarVisibility();
  }

  public void setPrimaryClickListener(View.OnClickListener listener) {
    primaryButton.setOnClickListener(listener);
  }

  public void setSecondaryText(int text) {
    setSecondaryText(getResources().getString(text));
  }

  public void setSecondaryText(CharSequence text) {
    // Null or empty text hides the button. Non-empty text shows it regardless of secondaryVisible.
    if (!TextUtils.isEmpty(text)) {
      secondaryButton.setText(text);
      secondaryButton.setVisibility(View.VISIBLE);
    } else {
      secondaryButton.setVisibility(View.GONE);
    }
    updateButtonBarVisibility();
  }

  public void setPrimaryTextColor(int color) {
    primaryButton.setTextColor(color);
  }

  public void setSecondaryTextColor(int color) {
    secondaryButton.setTextColor(color);
  }

  public void setSecondaryVisible(boolean visible) {
    // Re-applies the flag against the current text, overriding what setSecondaryText decided.
    this.secondaryVisible = visible;
    refreshSecondaryButton();
  }

  public void setSecondaryEnabled(boolean enabled) {
    secondaryButton.setEnabled(enabled);
  }

  private void refreshSecondaryButton() {
    setButtonVisible(secondaryVisible, secondaryButton);
    updateButtonBarVisibility();
  }

  public void setSecondaryClickListener(View.OnClickListener listener) {
    secondaryButton.setOnClickListener(listener);
  }

  public void setTertiaryText(int text) {
    setTertiaryText(getResources().getString(text));
  }

  public void setTertiaryText(CharSequence text) {
    // Same text-driven rule as setSecondaryText, independent of tertiaryVisible.
    if (!TextUtils.isEmpty(text)) {
      tertiaryButton.setText(text);
      tertiaryButton.setVisibility(View.VISIBLE);
    } else {
      tertiaryButton.setVisibility(View.GONE);
    }
    updateButtonBarVisibility();
  }

  public void setTertiaryVisible(boolean visible) {
    this.tertiaryVisible = visible;
    refreshTertiaryButton();
  }

  private void refreshTertiaryButton() {
    setButtonVisible(tertiaryVisible, tertiaryButton);
    updateButtonBarVisibility();
  }

  public void setTertiaryClickListener(View.OnClickListener listener) {
    tertiaryButton.setOnClickListener(listener);
  }

  public void addContentView(View content) {
    // The content fills the container. Repeated calls stack the children inside the FrameLayout.
    contentContainer.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  public void addTitleView(View titleBarContent) {
    titleBar.addView(titleBarContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    if (useV2Layout) {
      // In the v2 layout, the title found after adding the content is set to 17 scaled pixels.
      // Without a title id, nothing changes.
      TextView title = (TextView) titleBar.findViewById(R.id.title);
      if (title != null) {
        title.setTextSize(17);
      }
    }
  }

  @Override
  public void show() {
    super.show();
    // Focus is requested after super.show, once the window is showing.
    primaryButton.requestFocus();
  }
}
