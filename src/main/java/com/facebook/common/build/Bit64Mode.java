package com.facebook.common.build;

import android.annotation.TargetApi;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;

import com.facebook.annotations.Keep;

/**
 * Tells you if the process is running in 64-bit mode.  On a 32-bit device, this will always return
 * false.  On a 64-bit device, this will return true iff the process is running in 64-bit mode.
 */
public class Bit64Mode {

  /**
   * Detected once at class load; every is64Bit call returns the same value.
   */
  private static final Boolean cachedIs64Bit = Bit64Mode.detect64Bit();

  public static boolean is64Bit() {
    return cachedIs64Bit;
  }

  private static boolean detect64Bit() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return MarshmallowSysdeps.is64Bit();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Fallback for Lollipop only; below that the process is always reported as not 64-bit.
      return LollipopSysdeps.isReadlink64Bit();
    } else {
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Keep
  private static final class MarshmallowSysdeps {
    public static boolean is64Bit() {
      return android.os.Process.is64Bit();
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Keep
  private static final class LollipopSysdeps {
    public static boolean isReadlink64Bit() {
      try {
        // Any executable path containing "64" counts as 64-bit; a readlink failure reports false.
        return Os.readlink("/proc/self/exe").contains("64");
      } catch (ErrnoException e) {
        return false;
      }
    }
  }
}
