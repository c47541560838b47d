/*
 * Writes a readable report of every download known to FileDownloader, for the diagnostics dump
 * labelled "download". Each entry lists the ids and URIs, status and reason with their int codes,
 * and sizes both formatted and raw. It also shows percent complete and the last-modified time,
 * both as a date and as time elapsed by the injected clock.
 */
package com.facebook.oxygen.appmanager.download;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.common.format.ByteSizeFormatter;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadDebugDumper implements Dumpable {
  private final com.facebook.inject.Provider<FileDownloader> fileDownloader;
  private final com.facebook.inject.Provider<ByteSizeFormatter> sizeFormatter;
  private final com.facebook.inject.Provider<com.facebook.common.time.Clock> clock;

  public static final DownloadDebugDumper create(
      final InjectionContext injectorLike, Object value) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new DownloadDebugDumper(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DownloadDebugDumper(
      final InjectionContext injectorLike) {
    injectionScope = new InjectionContext(0, injectorLike);
    fileDownloader =
        InjectorRegistry.getProvider(BindingKeys.FILE_DOWNLOADER, injectionScope);
    sizeFormatter =
        InjectorRegistry.getProvider(BindingKeys.BYTE_SIZE_FORMATTER, injectionScope);
    clock =
        InjectorRegistry.getProvider(BindingKeys.CLOCK_ID, injectionScope);
  }

  @Override
  public void dump(IndentingPrintStream printer) {
    printer.println("Download dir: " + fileDownloader.get().getDownloadDirectory());
    printer.println("Downloads: ");
    // Two indent levels wrap the whole list and two more wrap each entry. Every increase is paired
    // with a decrease, so the printer ends at the indent it started with.
    printer.increaseIndent(2);
    // Counts entries for the "download #" labels; after the loop it also shows whether the list
    // was empty.
    int i = 0;
    for (DownloadInfo download : fileDownloader.get().getAllDownloads()) {
      printer.println("download #" + i);
      i++;
      printer.increaseIndent(2);
      printer.println("download id: " + download.downloadId);
      printer.println("remote uri: " + download.remoteUri);
      printer.println("local uri: " + download.localUri);
      printer.println("catalyst: " + download.fromCatalyst);
      printer.println(StringUtils.format("status: %s (%d)", download.status.name(), download.status.asInt()));
      printer.println(StringUtils.format("reason: %s (%d)", download.reason.name(), download.reason.asInt()));
      printer.println(StringUtils.format("total size: %s (%d)",
          sizeFormatter.get().formatBytes((int)download.totalSize), download.totalSize));
      printer.println(StringUtils.format("current size: %s (%d) ",
          sizeFormatter.get().formatBytes((int)download.currentSize), download.currentSize));
      // Because this is double division, a totalSize of zero prints NaN or Infinity instead of
      // throwing; 512 of 2048 bytes prints 25.00%.
      printer.println(StringUtils.format("download complete: %.2f%% ",
          ((double)download.currentSize / (double)download.totalSize) * 100.0));
      printer.println(StringUtils.format("last modified: %s (%d) (%s ago)",
          formatDate(download.lastModified),
          download.lastModified,
          describeElapsed(download.lastModified)));
      printer.decreaseIndent(2);
    }

    if (i == 0) {
      printer.println("no downloads");
    }
    printer.decreaseIndent(2);
  }

  private String formatDate(long time) {
    // A new formatter is made on each call, so no SimpleDateFormat instance is shared; the output
    // uses the device's default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return sdf.format(new Date(time));
  }

  /**
   * Chooses a unit from the millisecond gap between now and time. Under a second it shows ms, and
   * under a minute seconds. It shows minutes while whole hours are at most 2, hours while whole
   * days are at most 2, and days after that. For example, 5,400,000 ms gives "90 min", and
   * 10,800,000 ms gives "3 hours".
   */
  private String describeElapsed(long time) {
    long delta = clock.get().now() - time;
    long deltaSec = delta / 1000;
    long deltaMin = deltaSec / 60;
    long deltaHr = deltaMin / 60;
    long deltaDay = deltaHr / 24;
    if (delta == 0) {
      return "now";
    } else if (deltaSec == 0) {
      return StringUtils.format("%sms", delta);
    } else if (deltaMin == 0) {
      return StringUtils.format("%ss", deltaSec);
    } else if (deltaHr <= 2) {
      return StringUtils.format("%s min", deltaMin);
    } else if (deltaDay <= 2) {
      return StringUtils.format("%s hours", deltaHr);
    } else {
      return StringUtils.format("%d days", deltaDay);
    }
  }

  @Override
  public String getLabel() {
    return "download";
  }

  private com.facebook.inject.InjectionContext injectionScope;
}
