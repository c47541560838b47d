/*
 * Guava function mapping a release module to its name, used to turn the fetched release's module
 * list into the fragment's module names.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.google.common.base.Function;

class ModuleNameFunction implements Function<ReleaseModuleInfo, String> {
  final ModuleDetailFragment fragment;

  ModuleNameFunction(ModuleDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public String apply(ReleaseModuleInfo input) {
    return input.name;
  }
}
