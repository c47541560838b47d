/*
 * Shows a plain-text status report for the Phoenix update flow and lets the user send it a config
 * change. refreshStatus reads the kill switch config, the experiment config, the flow store and
 * the previous-attempt store, then writes one multi-line string into the status view. It runs on
 * resume and from the refresh button. The config button goes through PhoenixTriggerClickListener
 * to triggerFlow, which notifies the service contract without refreshing the report.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.phoenix.config.PhoenixConfig;
import com.facebook.oxygen.appmanager.phoenix.config.qe.PhoenixQeConfig;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;
import com.facebook.oxygen.appmanager.phoenix.store.FlowStore;
import com.facebook.oxygen.appmanager.phoenix.store.PreviousAttempt;
import com.facebook.oxygen.appmanager.phoenix.store.PreviousAttemptStore;
import com.facebook.oxygen.appmanager.phoenix.store.UpdateFlow;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.base.Optional;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PhoenixStatusFragment extends InjectableFragment {

  /**
   * Used only by triggerFlow to report a config change.
   */
  private final Provider<PhoenixServiceContract>
      flowManager = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.PHOENIX_SERVICE_CONTRACT_ID, this);
  private final Provider<PhoenixQeConfig>
      qeConfigProvider = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.PHOENIX_QE_CONFIG_ID, this);
  private final Provider<FlowStore>
      currentFlowProvider = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.FLOW_STORE_ID, this);
  private final Provider<PreviousAttemptStore>
      previousAttemptProvider = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.PREVIOUS_ATTEMPT_STORE_ID, this);
  /**
   * Supplies the kill switch flag and the managed package name and signature.
   */
  private final Provider<PhoenixConfig>
      killSwitchProvider = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.PHOENIX_CONFIG_ID, this);

  private Button refreshButton;
  private Button configButton;
  private TextView statusView;

  /**
   * Formats the previous attempt's created and completed times to the minute, in the device's
   * default time zone.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    View container_ = inflater.inflate(
        ResourceIds.LayoutRes.fragment_phoenix, container, false);

    // Bind references to the UI.
    statusView = (TextView) findView(container_, ResourceIds.IdRes.status);
    refreshButton = (Button) findView(container_, ResourceIds.IdRes.refresh);
    configButton = (Button) findView(container_, ResourceIds.IdRes.config);

    // Bind listeners to the UI.
    refreshButton.setOnClickListener(new PhoenixRefreshClickListener(this));
    // Nothing refreshes the report after a trigger; pressing refresh shows any resulting change.
    configButton.setOnClickListener(new PhoenixTriggerClickListener(this));

    return container_;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the report on every resume, so returning to the screen shows the current contents
    // of the stores.
    refreshStatus();
  }

  void triggerFlow() {
    // Passes a fixed reason string, so every press sends the same notification.
    flowManager.get().notifyConfigChange("USER-TRIGGERED");
  }

  /**
   * Rebuilds the whole report from scratch on each call and reads each store directly on the
   * calling thread, which is the UI thread for both callers. The sections always appear in the
   * same order: kill switch, experiment state, configuration, current flow, previous attempt.
   */
  final void refreshStatus() {
    StringBuilder sb = new StringBuilder();
    sb.append("Kill switch: " + killSwitchProvider.get().isKillswitchEnabled() + "\n");

    sb.append("QE state: \n");
    sb.append("  enabled: " + qeConfigProvider.get().isRolloutEnabled() + "\n");
    // The line labelled package shows the SDK version from the experiment config.
    sb.append("  package: " + qeConfigProvider.get().getSdkVersion() + "\n");

    sb.append("\n");
    sb.append("Configuration: \n");
    // The package name and signature come from the same config object that holds the kill switch.
    sb.append("  managed package  : " + killSwitchProvider.get().getPackageName() + "\n");
    sb.append("  managed signature: " + killSwitchProvider.get().getSignature() + "\n");

    sb.append("\n");
    sb.append("Current flow: \n");
    // An absent Optional means no flow is stored, and only the one-line notice is printed.
    Optional<UpdateFlow> currentFlow = currentFlowProvider.get().loadFlow();
    if (currentFlow.isPresent()) {
      UpdateFlow flow = currentFlow.get();
      String durl = flow.getReleaseDownloadUrl();
      // Example: a 40-character URL becomes its first 25 characters plus "...", 28 characters in
      // all. URLs of 25 characters or fewer print unchanged.
      if (durl.length() > 25) {
        durl = durl.substring(0, 25) + "...";
      }
      sb.append("  ID = " + flow.getUpdateId() + "\n");
      sb.append("  download_id = " + flow.getDownloadId() + "\n");
      sb.append("  sandbox_apk = " + flow.getSandboxPath() + "\n");
      sb.append("  release info:\n");
      sb.append("     package_name = " + flow.getReleasePackageName() + "\n");
      sb.append("     version_name = " + flow.getReleaseVersionName() + "\n");
      sb.append("     version_code = " + flow.getReleaseVersionCode() + "\n");
      sb.append("     download_url = " + durl + "\n");
      sb.append("     signature = " + flow.getReleaseSignature() + "\n");
      sb.append("     ext_sign  = " + flow.getReleaseExternalSignature() + "\n");
      sb.append("     hash      = " + flow.getReleaseFileHash() + "\n");
    } else {
      sb.append("   NO active flows.\n");
    }

    sb.append("\n");
    sb.append("Previous attempt: \n");
    // Here absence is signalled by null rather than by an Optional.
    PreviousAttempt prevAttempt = previousAttemptProvider.get().loadPreviousAttempt();
    if (prevAttempt == null) {
      sb.append("  NO previous attempt found.\n");
    } else {
      sb.append("  ID=" + prevAttempt.id + "\n");
      sb.append("  release info: \n");
      sb.append("    package_name = " + prevAttempt.packageName + "\n");
      sb.append("    version_name = " + prevAttempt.versionName + "\n");
      sb.append("    version_code = " + prevAttempt.versionCode + "\n");
      sb.append("    signature = " + prevAttempt.signature + "\n");
      sb.append("  status: \n");
      sb.append("     SUCCESS = " + prevAttempt.success + "\n");
      sb.append("     failed_category = " + prevAttempt.failedCategory + "\n");
      sb.append("     failed_descr = " + prevAttempt.failedDescription + "\n");
      sb.append("     created   = " + dateFormat.format(prevAttempt.createdAt) + "\n");
      sb.append("     completed = " + dateFormat.format(prevAttempt.completedAt) + "\n");
      sb.append("     download_id = " + prevAttempt.downloadId + "\n");
      sb.append("     sandbox_apk = " + prevAttempt.sandboxApk + "\n");
    }

    // A single setText replaces the previous report entirely.
    statusView.setText(sb.toString());
  }
}
