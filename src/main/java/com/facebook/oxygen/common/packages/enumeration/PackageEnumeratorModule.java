package com.facebook.oxygen.common.packages.enumeration;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

/**
 * Module for the PackageEnumerator component.
 */
public class PackageEnumeratorModule extends InjectionModule {

  /** Module keys */
  public static final class Keys {

    /**
     * Binding ID for PackageEnumerator object.
     */
    public static final int ENUMERATOR_ID = BindingIds.BindingKeys.PACKAGE_ENUMERATOR;
  }
}
