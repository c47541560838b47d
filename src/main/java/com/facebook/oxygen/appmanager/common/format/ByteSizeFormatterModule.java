package com.facebook.oxygen.appmanager.common.format;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/** A module provides an instance of {@link ByteSizeFormatter} */
public class ByteSizeFormatterModule extends InjectionModule {
  /**
   * Key for looking up the ByteSizeFormatter through the injector.
   */
  public static final class Ids {
    public static final int BYTE_SIZE_ID =
        BindingIds.BindingKeys.BYTE_SIZE_FORMATTER;
  }
}
