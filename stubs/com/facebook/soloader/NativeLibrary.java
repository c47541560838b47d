// Stand-in for the maker's native library loader (SoLoader): a loadable native library.
package com.facebook.soloader;

import java.util.List;

import javax.annotation.Nullable;

/** A set of native libraries that are loaded together, once, on first use. */
public class NativeLibrary {

  private final List<String> libraryNames;
  private boolean loaded;
  @Nullable private UnsatisfiedLinkError loadError;

  protected NativeLibrary(List<String> libraryNames) {
    this.libraryNames = libraryNames;
  }

  /** Loads the libraries if not yet done; throws if any of them cannot be loaded. */
  public synchronized void ensureLoaded() {
    if (!loaded) {
      loaded = true;
      try {
        for (String name : libraryNames) {
          System.loadLibrary(name);
        }
      } catch (UnsatisfiedLinkError e) {
        loadError = e;
      }
    }
    if (loadError != null) {
      throw loadError;
    }
  }
}
