/*
 * Non-persistent preference whose summary reports received, sent and total bytes for mobile and
 * for all networks, plus the time from the snapshot's elapsedRealtime. The data comes from the
 * injected NetworkUsage source. The summary is computed on creation and again on each click. A
 * lookup failure, or both snapshots being null, replaces the whole summary with a single message.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.apphealth.network.NetworkUsage;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatter;

public class NetworkUsagePreference extends Preference {

  private Provider<NetworkUsage> networkUsage;
  private Provider<ByteSizeFormatter> byteFormatter;

  public NetworkUsagePreference(Context context) {
    super(context);
    networkUsage = InjectorRegistry.getProvider(BindingKeys.NETWORK_USAGE, context);
    byteFormatter = InjectorRegistry.getProvider(BindingKeys.BYTE_SIZE_FORMATTER, context);
    setTitle("Network Usage");
    setPersistent(false);
    // Initial loading of summary
    refreshSummary();
  }

  @Override
  protected void onClick() {
    super.onClick();
    refreshSummary();
  }

  private void refreshSummary() {

    final NetworkUsage.UsageSnapshot snapshotMobile;
    final NetworkUsage.UsageSnapshot snapshotAll;

    // A RuntimeException from either lookup aborts the refresh with an error summary, so a partial
    // result is never shown.
    try {

      snapshotMobile = networkUsage.get().getUsageSnapshot(NetworkUsage.NetworkType.MOBILE);
      snapshotAll = networkUsage.get().getUsageSnapshot(NetworkUsage.NetworkType.ALL);

    } catch (RuntimeException e) {

      setSummary("Failed to retrieve network stats.");
      return;
    }

    if (snapshotMobile == null && snapshotAll == null) {
      // When both snapshots are missing, the message depends on the SDK level: P and later say the
      // stats are not available, and earlier levels say stats were expected.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setSummary("Not available on Android P and up");
      } else {
        setSummary("There should be at least some stats, but there is none");
      }
      return;
    }

    StringBuilder builder = new StringBuilder();

    // When only one snapshot is missing, its line says so and the other snapshot is still printed.
    if (snapshotMobile == null) {

      builder.append("No Mobile stats\n");

    } else {

      // Each byte count is cast to int and then formatted by the injected ByteSizeFormatter.
      builder.append("Mobile rx=")
          .append(byteFormatter.get().formatBytes((int) snapshotMobile.rxBytes))
          .append(", tx=")
          .append(byteFormatter.get().formatBytes((int) snapshotMobile.txBytes))
          .append(", ttl=")
          .append(byteFormatter.get().formatBytes((int) snapshotMobile.totalBytes))
          .append("\n");

    }

    if (snapshotAll == null) {

      builder.append("No All stats\n");

    } else {

      builder.append("All ifs rx=")
          .append(byteFormatter.get().formatBytes((int) snapshotAll.rxBytes))
          .append(", tx=")
          .append(byteFormatter.get().formatBytes((int) snapshotAll.txBytes))
          .append(", ttl=")
          .append(byteFormatter.get().formatBytes((int) snapshotAll.totalBytes))
          .append("\n");

    }

    // snapshotAll cannot be null when snapshotMobile is, because the both-null case returned
    // earlier; that is why the warning below is suppressed.
    String uptime;

    // Uses the mobile snapshot's time when present, otherwise the ALL snapshot's.
    @SuppressWarnings("ConstantConditions")
    long uptimeMillis = (snapshotMobile == null)
        ? snapshotAll.elapsedRealtime
        : snapshotMobile.elapsedRealtime;

    // Seconds, minutes and hours are each derived by integer division of the same millisecond
    // value.
    final long uptimeSeconds = uptimeMillis / 1000;
    final long uptimeMinutes = uptimeMillis / (60 * 1000);
    final long uptimeHours = uptimeMillis / (3600 * 1000);

    // Under one minute shows seconds and under one hour shows minutes; otherwise hours and
    // leftover minutes are shown. For example, 5,400,000 ms gives 1 hour and 90 minutes, and 90 %
    // 60 = 30, so %2d:%2d prints " 1:30 ago".
    if (uptimeMinutes <= 0) {

      uptime = String.format("%d seconds ago", uptimeSeconds);

    } else if (uptimeHours <= 0) {

      uptime = String.format("%d minutes ago", uptimeMinutes);

    } else {

      uptime = String.format("%2d:%2d ago", uptimeHours, uptimeMinutes % 60);

    }

    builder.append("Rebooted ")
        .append(uptime);

    setSummary(builder.toString());
  }
}
