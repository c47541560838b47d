package com.facebook.oxygen.appmanager.internal.common;

/** The launch intent extras of {@link FragmentHostActivity}. */
public final class FragmentHostConstants {
  /** Class name of the Fragment to host. */
  public static final String FRAGMENT_CLASS_EXTRA = "fragment_class";

  private FragmentHostConstants() {}
}
