/*
 * Non-persistent preference whose summary lists data usage per attribution category, taken from
 * the injected DataAttributionManager. The summary is rebuilt when the preference is created and
 * again on each click. buildSummary queries usage with both arguments null, then writes one bullet
 * line per category. Each line gives the byte count scaled by formatBytes and a network label from
 * describeNetworkType.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.attribution.dump.AttributionEntry;
import com.facebook.preloads.platform.support.http.attribution.dump.DataAttributionManager;
import com.facebook.preloads.platform.support.http.attribution.dump.UsageSummary;

import java.util.Map;

public class ExtendedNetworkPreference extends Preference {

  private final Provider<DataAttributionManager> networkStatsProvider =
      InjectorRegistry.getProvider(BindingKeys.DATA_ATTRIBUTION_MANAGER);

  public ExtendedNetworkPreference(Context context) {
    super(context);
    setTitle("Extended Network Usage");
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
    setSummary(buildSummary());
  }

  private String buildSummary() {

    final UsageSummary usage = networkStatsProvider
        .get()
        .queryUsage(null, null);

    // A null usage result yields the fixed text instead of an empty summary.
    if (usage == null) {
      return "No data";
    }

    StringBuilder summary = new StringBuilder();

    for (Map.Entry<AttributionEntry, Long> usageEntry :
        usage.bytesByCategory.entrySet()) {

      summary.append(" \u2022 ");
      summary.append(usageEntry.getKey().category.getName());

      summary.append(" used ")
             .append(formatBytes(usageEntry.getValue()));

      // The network label is chosen from the key's count field.
      summary.append(" on ")
             .append(describeNetworkType(usageEntry.getKey().count));
      summary.append("\n");

    }

    return summary.toString();
  }

  /**
   * Maps 0 to mobile and 1 to wifi; any other value becomes unknown with the number attached, for
   * example unknown:7.
   */
  private static String describeNetworkType(final int networkType) {

    switch (networkType) {
      case 0:
        return "mobile";
      case 1:
        return "wifi";
      default:
        return "unknown:" + networkType;
    }
  }

  private static String formatBytes(final long bytes) {

    double value = (double) bytes;
    String[] suffixes = new String[]{"bytes", "KB", "Mb", "Gb", "Tb", "Pb"};

    int division = 0;

    // Divides by 1024 while the result stays above 1 and a larger suffix remains. For example,
    // 1536 becomes 1.5 with KB, but 1024 stays 1024 bytes because 1024/1024 is not above 1. The
    // suffix index can reach at most the last entry.
    while ((value / 1024.0) > 1.0 && division + 1 < suffixes.length) {

      value /= 1024.0;
      division += 1;

    }

    // Values above 9 are shown without decimals
    String show = value > 9.0 ? "%.0f %s" : "%.1f %s";

    // Values of 9 or less keep one decimal, so 1536 bytes shows as 1.5 KB rather than 2 KB.
    return String.format(show, value, suffixes[division]);

  }

}
