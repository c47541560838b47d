/*
 * Shows the factory settings from the injected FactorySettingsStorage as text, lets the user
 * toggle simulation mode, and can end the app's process. onCreateView binds the views and attaches
 * SimulateClickListener and KillAppClickListener, which call back into saveSimulationMode and
 * killApp. The text is rebuilt by renderSettings on every onResume. The checkbox value is written
 * to storage right away, but the toast warns that it only takes effect after the process is
 * killed.
 */
package com.facebook.oxygen.appmanager.devex.ui.factorysettings;

import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ResourceIds.IdRes;
import com.facebook.ResourceIds.LayoutRes;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettings;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.oxygen.appmanager.factorysettings.SettingInfo;
import com.google.common.base.Optional;

import java.util.Map;
import java.util.TreeMap;

public class FactorySettingsFragment extends InjectableFragment {

  private TextView settingsView;
  private CheckBox simulateCheckBox;
  private Button killButton;

  /**
   * Lazy provider: the storage is resolved on the first get() and then shared by every method
   * here.
   */
  private final Provider<FactorySettingsStorage> settingsManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View layout = inflater.inflate(
        LayoutRes.fragment_factory_settings, container, false);

    settingsView = (TextView) findView(layout, IdRes.settings);
    simulateCheckBox = (CheckBox) findView(layout, IdRes.simulate);
    killButton = (Button) findView(layout, IdRes.kill);

    // The checkbox shows the stored value only when the view is created. onResume does not refresh
    // it.
    simulateCheckBox.setChecked(settingsManager.get().getSimulationMode());
    simulateCheckBox.setOnClickListener(new SimulateClickListener(this));
    killButton.setOnClickListener(new KillAppClickListener(this));

    return layout;
  }

  @Override
  public void onResume() {
    super.onResume();
    renderSettings();
  }

  /**
   * Package-visible so SimulateClickListener can call it. By the time the click is delivered, the
   * checkbox has already toggled, so isChecked() returns the new state.
   */
  final void saveSimulationMode() {
    settingsManager.get().setSimulationMode(simulateCheckBox.isChecked());
    Toast.makeText(getContext(),
                   "You need to kill the app for this change to take effect.",
                   Toast.LENGTH_SHORT)
         .show();
  }

  /**
   * Kills the current process at once, so no code after this call runs.
   */
  final void killApp() {
    Process.killProcess(Process.myPid());
  }

  private void renderSettings() {
    final StringBuilder settingsText = new StringBuilder();
    settingsText.append("Factory settings:\n");

    FactorySettings factorySettings = settingsManager.get().getSettings();

    // Copying into a TreeMap orders the lines by key, so "alpha" prints before "beta" whatever
    // order the source map uses.
    final Map<String, SettingInfo> settings = new TreeMap<>(factorySettings.getSettings());
    // With no settings, the config file path is printed in place of an empty list.
    if (settings.isEmpty()) {
      settingsText.append(settingsManager.get().getConfigFile().getAbsolutePath());
    }

    for (Map.Entry<String, SettingInfo> setting : settings.entrySet()) {
      final SettingInfo settingInfo = setting.getValue();
      // Each line reads "  key=value( type = T, source = S)" followed by a newline.
      settingsText
          .append("  ")
          .append(setting.getKey())
          .append("=")
          .append(settingInfo.value)
          .append("( type = ")
          .append(settingInfo.type)
          .append(", source = ")
          .append(settingInfo.source)
          .append(")")
          .append("\n");
    }

    settingsText
        .append("\n")
        .append("\n");

    // The two blank lines above separate the settings list from the partner id line.
    appendPartnerId(factorySettings, settingsText);
    settingsView.setText(settingsText);
  }

  /**
   * Appends exactly one partner line. The cases are checked in order: absent, pending
   * configuration, a known PartnerId after normalizing, and no match.
   */
  private void appendPartnerId(FactorySettings factorySettings, StringBuilder settingsText) {
    Optional<String> partnerIdOptional = factorySettings.getPartnerId();
    if (!partnerIdOptional.isPresent()) {
      settingsText.append("Partner id: not present");
      return;
    }

    String partnerIdRaw = partnerIdOptional.get();
    if (PartnerId.isPendingConfiguration(partnerIdRaw)) {
      settingsText.append("Partner id: pending configuration");
      return;
    }

    // The normalized id is compared with each enum constant's id, and the first match wins.
    final String partnerId = PartnerId.normalize(partnerIdRaw);
    for (PartnerId p : PartnerId.values()) {
      if (p.getId().equals(partnerId)) {
        settingsText.append("Partner id: " + p.name() + " (" + p.getType() + ")");
        return;
      }
    }

    settingsText.append("Partner id: did not match predefined partners.");
  }
}
