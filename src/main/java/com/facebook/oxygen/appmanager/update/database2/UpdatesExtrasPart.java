package com.facebook.oxygen.appmanager.update.database2;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesExtrasContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesExtrasContract.UpdatesExtrasColumns;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase.DatabaseVersions;
import com.facebook.oxygen.common.database.table.ColumnDefinition;
import com.facebook.oxygen.common.database.table.TablePart;
import com.facebook.oxygen.common.database.table.constraint.Constraint;
import com.google.common.collect.ImmutableList;

/**
 * Key/value pairs per update, with one value per key for a given update_id.
 */
public class UpdatesExtrasPart extends TablePart {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      UpdatesExtrasColumns.updateId,
      UpdatesExtrasColumns.key,
      UpdatesExtrasColumns.value);

  private static final ImmutableList<Constraint> constraints = ImmutableList.of(
      UpdatesExtrasContract.uniqueConstraint,
      UpdatesExtrasContract.foreignKey);

  public UpdatesExtrasPart() {
    super(UpdatesExtrasContract.tableName, columns, constraints);
  }

  public static final UpdatesExtrasPart getInstance(InjectorLike injector) {
    return (UpdatesExtrasPart) Bindings.Resolver.get(
        UpdateModule.ResourceIds.updatesExtrasPart, injector, null);
  }

  public static final UpdatesExtrasPart create(InjectorLike injector, Object ignored) {
    return new UpdatesExtrasPart();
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
