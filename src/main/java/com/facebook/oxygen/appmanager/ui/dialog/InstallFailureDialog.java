/*
 * Failure dialog on InstallDialog with a description, an underlined network settings link that
 * opens Wi-Fi settings, and up to three buttons. The constructor hides the primary button and
 * makes the secondary button cancel the dialog. Callers set texts and callbacks through the
 * wrapper methods. setPrimaryCallback attaches to the primary button and setSecondaryCallback to
 * the tertiary one; each dismisses the dialog before running its callback.
 */
package com.facebook.oxygen.appmanager.ui.dialog;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.activity.ActivityNavigator;

public class InstallFailureDialog extends InstallDialog {

  private TextView descriptionView;

  private TextView networkSettingsView;

  /**
   * Package-private for NetworkSettingsClickListener, which launches Wi-Fi settings through it.
   */
  Provider<ActivityNavigator> settingsLauncher;

  public InstallFailureDialog(Context context, boolean useV2Layout) {
    super(context, useV2Layout);
    initContent(useV2Layout);
  }

  private void initContent(boolean useV2Layout) {
    settingsLauncher = InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, getContext());
    View customView = this.getLayoutInflater().inflate(R.layout.install_failure_dialog, null);
    descriptionView = customView.findViewById(R.id.description);
    networkSettingsView = customView.findViewById(R.id.network_settings);
    addContentView(customView);

    View titleViewContent = this.getLayoutInflater().inflate(R.layout.install_dialog_title_bar_no_icon, null);
    addTitleView(titleViewContent);

    String networkText = getContext().getString(R.string.failed_show_network_settings);
    SpannableString spanString = new SpannableString(networkText);
    UnderlineSpan underlineSpan = new UnderlineSpan();
    // Underlines the whole text, from index 0 to its length.
    spanString.setSpan(underlineSpan, 0, networkText.length(), 0);
    networkSettingsView.setText(spanString);
    networkSettingsView.setOnClickListener(new NetworkSettingsClickListener(this));
    // Starts GONE, so its click listener has no effect until the view is made visible.
    networkSettingsView.setVisibility(View.GONE);

    // The primary button stays hidden until setPrimaryButtonVisible(true) and non-empty text are
    // both in place.
    setPrimaryButtonVisible(false);

    setSecondaryClickListener(new CancelClickListener(this));
    // With no text yet, refreshSecondaryButton keeps the button GONE. setSecondaryButtonText shows
    // it.
    setSecondaryVisible(true);

    if (useV2Layout && this.descriptionView != null) {
      // The v2 layout uses a 15sp description.
      this.descriptionView.setTextSize(15);
    }
  }

  public void setDescription(CharSequence description) {
    descriptionView.setText(description);
  }

  public void setSecondaryButtonText(int text) {
    setSecondaryText(text);
  }

  public void setPrimaryButtonText(int text) {
    setPrimaryText(text);
  }

  public void setPrimaryButtonColor(int color) {
    setPrimaryTextColor(color);
  }

  public void setPrimaryButtonVisible(boolean visible) {
    setPrimaryVisible(visible);
  }

  public void setPrimaryCallback(ActionCallback callback) {
    setPrimaryClickListener(new PrimaryDismissListener(this, callback));
  }

  public void setTertiaryButtonText(int text) {
    setTertiaryText(text);
  }

  public void setTertiaryButtonVisible(boolean visible) {
    setTertiaryVisible(visible);
  }

  public void setSecondaryCallback(ActionCallback callback) {
    // Wires the tertiary button; the secondary button keeps its cancel handler.
    setTertiaryClickListener(new SecondaryDismissListener(this, callback));
  }

  public interface ActionCallback {
    void onAction();
  }
}
