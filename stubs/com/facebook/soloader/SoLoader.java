// Stand-in for the maker's native library loader (SoLoader).
package com.facebook.soloader;

import android.content.Context;

import java.io.IOException;

/**
 * Prepares native library loading. The stand-in has no library sources of its own to unpack,
 * so init loads nothing and returns; libraries load through {@link NativeLibrary}.
 */
public class SoLoader {

  public static void init(Context context, int flags) throws IOException {
  }
}
