/*
 * Maps a release module to its name, letting onReleasesFetched turn the first release's module
 * list into the names shown in the chooser through Lists.transform.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;
import com.google.common.base.Function;

class ModuleNameFunction implements Function<ReleaseModuleInfo, String> {
    final ModularityFragment fragment;

    ModuleNameFunction(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public String apply(ReleaseModuleInfo module) {
        return module.name;
    }
}
