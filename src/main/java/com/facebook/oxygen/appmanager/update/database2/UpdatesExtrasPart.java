package com.facebook.oxygen.appmanager.update.database2;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesExtrasContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.UpdatesExtrasContract.UpdatesExtrasColumns;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase.DatabaseVersions;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.google.common.collect.ImmutableList;

/**
 * Key/value pairs per update, with one value per key for a given update_id.
 */
public class UpdatesExtrasPart extends TableDefinition {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      UpdatesExtrasColumns.updateId,
      UpdatesExtrasColumns.key,
      UpdatesExtrasColumns.value);

  private static final ImmutableList<TableConstraint> constraints = ImmutableList.of(
      UpdatesExtrasContract.uniqueConstraint,
      UpdatesExtrasContract.foreignKey);

  public UpdatesExtrasPart() {
    super(UpdatesExtrasContract.tableName, columns, constraints);
  }

  public static final UpdatesExtrasPart getInstance(InjectionContext injector) {
    return (UpdatesExtrasPart) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.UPDATES_EXTRAS_PART, injector, null);
  }

  public static final UpdatesExtrasPart create(InjectionContext injector, Object ignored) {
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
