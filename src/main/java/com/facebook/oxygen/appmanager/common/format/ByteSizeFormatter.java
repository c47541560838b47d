/*
 * Turns a byte count into a localized display string, choosing a bytes, kilobytes or megabytes
 * string resource by size. The constructor gets a Context provider from the injector, and
 * formatBytes resolves the Context again on each call to read the resources. The create factory
 * enters the injector scope only for the duration of construction.
 */
package com.facebook.oxygen.appmanager.common.format;

import android.content.Context;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/** Format a byte size in a user friendly string. */
public class ByteSizeFormatter {
  private final Provider<Context> contextProvider;
  private InjectionContext injectionContext;

  /**
   * The scope is exited in the finally block, so it is left even when the constructor throws.
   */
  public static final ByteSizeFormatter create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new ByteSizeFormatter(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ByteSizeFormatter(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.contextProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injectionContext);
  }

  /**
   * Negative input is clamped to 0 and shown in bytes. Below 2048 the value stays in bytes. Below
   * 100 KB it uses whole kilobytes. Below 10 MB it uses megabytes, with one decimal form unless
   * whole. At 10 MB and above it uses rounded megabytes. For example, 5000 bytes is 5000 / 1024 =
   * 4 KB after integer division.
   */
  public String formatBytes(int sizeInBytes) {
    String value;
    if (sizeInBytes < 0) {
      // This should never happen but to be on the safe side.
      sizeInBytes = 0;
    }

    // Values up to 2047 stay in bytes, so 1500 is shown as 1500 bytes rather than 1 KB.
    if (sizeInBytes < 2048) {
      value =
          contextProvider
              .get()
              .getResources()
              .getString(ResourceIds.StringRes.byte_size_bytes, sizeInBytes);
    } else {
      int sizeInKb = sizeInBytes / 1024;
      if (sizeInKb < 100) {
        value =
            contextProvider.get().getResources().getString(ResourceIds.StringRes.byte_size_kb, sizeInKb);
      } else {
        // The megabytes are derived from the truncated kilobyte count, so leftover bytes under 1
        // KB never count. For example, 300000 bytes gives 292 KB and about 0.285 MB, which takes
        // the decimal resource.
        float sizeInMb = ((float) sizeInKb) / 1024;
        if (sizeInMb < 10) {
          // A zero remainder means an exact whole number. For example, 1048576 bytes gives 1024
          // KB, which is exactly 1.0 MB and is passed as the integer 1.
          boolean isSizeAnInteger = sizeInMb % 1 == 0;
          if (isSizeAnInteger) {
            value =
                contextProvider
                    .get()
                    .getResources()
                    .getString(
                        ResourceIds.StringRes.byte_size_mb, Integer.valueOf(((int) sizeInMb)));
          } else {
            value =
                contextProvider
                    .get()
                    .getResources()
                    .getString(
                        ResourceIds.StringRes.byte_size_mb_decimal_digit,
                        Float.valueOf(sizeInMb));
          }
        } else {
          // At 10 MB and above, no decimal is shown. For example, 20000000 bytes gives 19531 KB
          // and about 19.07 MB, which rounds to 19.
          value =
              contextProvider
                  .get()
                  .getResources()
                  .getString(
                      ResourceIds.StringRes.byte_size_mb, Integer.valueOf(Math.round(sizeInMb)));
        }
      }
    }
    return value;
  }
}
