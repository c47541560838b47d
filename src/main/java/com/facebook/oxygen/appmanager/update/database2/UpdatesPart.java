package com.facebook.oxygen.appmanager.update.database2;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesContract.UpdatesColumns;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase.DatabaseVersions;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

/**
 * Parent table for the other parts; module, update extras and permission rows reference its _id.
 * It is built without constraints.
 */
public class UpdatesPart extends TableDefinition {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      UpdatesColumns.id,
      UpdatesColumns.appId,
      UpdatesColumns.packageName,
      UpdatesColumns.versionCode);

  public UpdatesPart() {
    super(UpdatesContract.tableName, columns);
  }

  public static final UpdatesPart getInstance(InjectionContext injector) {
    return (UpdatesPart) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.UPDATES_PART, injector, null);
  }

  public static final UpdatesPart create(InjectionContext injector, Object ignored) {
    return new UpdatesPart();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The upgrade from version 17 to 18 leaves this table untouched.
    if (oldVersion == DatabaseVersions.versionModuleExtras
        && newVersion == DatabaseVersions.versionLatest) {
      return;
    }
    super.onUpgrade(db, oldVersion, newVersion);
  }
}
