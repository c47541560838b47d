/*
 * Declares the downloads database at version 2, containing the download extras table and the
 * multifile extras table, which create obtains from the injector. DownloadExtrasTable reads
 * Version.version to decide when its upgrade runs. The constructor passes its own literal 2 rather
 * than reading that field.
 */
package com.facebook.oxygen.appmanager.download.database;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.download.DownloadModule;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.google.common.collect.ImmutableList;

/**
 * Downloads database, holding the download extras tables.
 */
public class DownloadsDatabase extends DatabaseSchema {
  public static final DownloadsDatabase getInstance(InjectionContext injector) {
    return (DownloadsDatabase) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.downloadsDatabaseKey, injector, null);
  }

  public static final DownloadsDatabase create(InjectionContext injector,
      Object key) {
    // Both tables come from injector lookups rather than new instances, so the database shares the
    // injector's table objects.
    return new DownloadsDatabase(
        DownloadExtrasTable.getInstance(injector),
        MultifileExtrasTable.getInstance(injector));
  }

  public static class Version {
    public static int version = 2;
  }

  public DownloadsDatabase(
      DownloadExtrasTable downloadExtrasTable,
      MultifileExtrasTable multifileExtrasTable) {
    super("downloads",
        2,
        ImmutableList.of(
            downloadExtrasTable,
            multifileExtrasTable));
  }
}
