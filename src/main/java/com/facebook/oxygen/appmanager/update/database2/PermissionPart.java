package com.facebook.oxygen.appmanager.update.database2;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.PermissionContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.PermissionContract.PermissionColumns;
import com.facebook.oxygen.appmanager.update.database2.UpdatesDatabase.DatabaseVersions;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.google.common.collect.ImmutableList;

/**
 * Permissions per update. The (update_id, permission) pair is unique, so one permission is stored
 * once per update.
 */
public class PermissionPart extends TableDefinition {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      PermissionColumns.updateId,
      PermissionColumns.permission);

  private static final ImmutableList<TableConstraint> constraints = ImmutableList.of(
      PermissionContract.uniqueConstraint,
      PermissionContract.foreignKey);

  public PermissionPart() {
    super(PermissionContract.tableName, columns, constraints);
  }

  public static final PermissionPart getInstance(InjectionContext injector) {
    return (PermissionPart) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.PERMISSION_PART, injector, null);
  }

  public static final PermissionPart create(InjectionContext injector, Object ignored) {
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
