package com.facebook.oxygen.appmanager.update.database2;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.PermissionContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.PermissionContract.PermissionColumns;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase.DatabaseVersions;
import com.facebook.oxygen.common.database.table.ColumnDefinition;
import com.facebook.oxygen.common.database.table.TablePart;
import com.facebook.oxygen.common.database.table.constraint.Constraint;
import com.google.common.collect.ImmutableList;

/**
 * Permissions per update. The (update_id, permission) pair is unique, so one permission is stored
 * once per update.
 */
public class PermissionPart extends TablePart {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      PermissionColumns.updateId,
      PermissionColumns.permission);

  private static final ImmutableList<Constraint> constraints = ImmutableList.of(
      PermissionContract.uniqueConstraint,
      PermissionContract.foreignKey);

  public PermissionPart() {
    super(PermissionContract.tableName, columns, constraints);
  }

  public static final PermissionPart getInstance(InjectorLike injector) {
    return (PermissionPart) Bindings.Resolver.get(
        UpdateModule.ResourceIds.permissionPart, injector, null);
  }

  public static final PermissionPart create(InjectorLike injector, Object ignored) {
    return new PermissionPart();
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
