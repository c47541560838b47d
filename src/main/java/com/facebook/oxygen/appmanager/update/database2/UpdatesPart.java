package com.facebook.oxygen.appmanager.update.database2;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesContract.UpdatesColumns;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase.DatabaseVersions;
import com.facebook.oxygen.common.database.table.ColumnDefinition;
import com.facebook.oxygen.common.database.table.TablePart;
import com.google.common.collect.ImmutableList;

/**
 * Parent table for the other parts; module, update extras and permission rows reference its _id.
 * It is built without constraints.
 */
public class UpdatesPart extends TablePart {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      UpdatesColumns.id,
      UpdatesColumns.appId,
      UpdatesColumns.packageName,
      UpdatesColumns.versionCode);

  public UpdatesPart() {
    super(UpdatesContract.tableName, columns);
  }

  public static final UpdatesPart getInstance(InjectorLike injector) {
    return (UpdatesPart) Bindings.Resolver.get(
        UpdateModule.ResourceIds.updatesPart, injector, null);
  }

  public static final UpdatesPart create(InjectorLike injector, Object ignored) {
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
