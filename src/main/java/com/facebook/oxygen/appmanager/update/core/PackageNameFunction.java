/*
 * Maps an update module record to its name; UpdateQueryManager.getPackageNames uses it to collect
 * the names from an update's events.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.google.common.base.Function;

class PackageNameFunction implements Function<UpdateModuleInfo, String> {
    @Override
    public String apply(final UpdateModuleInfo event) {
      return event.getName();
    }
  }
