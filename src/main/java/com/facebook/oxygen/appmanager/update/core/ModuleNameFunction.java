/*
 * Maps a release module entry to its name, and maps a null entry to null instead of throwing.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.google.common.base.Function;

class ModuleNameFunction implements Function<ReleaseModuleInfo, String> {
    @Override
    public String apply(final ReleaseModuleInfo moduleInfo) {
      return (moduleInfo != null) ? moduleInfo.name : null;
    }
  }
