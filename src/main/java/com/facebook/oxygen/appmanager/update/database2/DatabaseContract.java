package com.facebook.oxygen.appmanager.update.database2;

import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.facebook.oxygen.common.database.schema.constraints.ForeignKeyConstraint;
import com.facebook.oxygen.common.database.schema.constraints.UniqueConstraint;
import com.google.common.collect.ImmutableList;

/**
 * Table names, column definitions and constraints shared by the table parts, which read them when
 * constructed.
 */
public class DatabaseContract {
  /**
   * Describes the package updates table.
   */
  public static class UpdatesContract {
    public static String tableName = "package_updates";

    /**
     * Describes the columns in the updates table.
     */
    public static class UpdatesColumns {
      /**
       * AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row, so an old update_id can
       * never match a newer update.
       */
      public static ColumnDefinition id =
          new ColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
      /**
       * Update columns have no NOT NULL, so any of them may be null in a stored row.
       */
      public static ColumnDefinition appId =
          new ColumnDefinition("app_id", "TEXT");
      public static ColumnDefinition packageName =
          new ColumnDefinition("package_name", "TEXT");
      public static ColumnDefinition versionCode =
          new ColumnDefinition("version_code", "INTEGER");
    }
  }

  /**
   * Describes the modules table, whose rows belong to an update.
   */
  public static class ModulesContract {
    public static String tableName = "package_modules";

    /**
     * Describes the columns in the modules table.
     */
    public static class ModulesColumns {
      public static ColumnDefinition id =
          new ColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
      public static ColumnDefinition updateId =
          new ColumnDefinition("update_id", "INTEGER NOT NULL");
      public static ColumnDefinition name =
          new ColumnDefinition("name", "TEXT NOT NULL");
      public static ColumnDefinition revisionCode =
          new ColumnDefinition("revision_code", "INTEGER NOT NULL");
    }

    /**
     * Each module's update_id must name an update _id.
     */
    public static TableConstraint foreignKey = new ForeignKeyConstraint(
        ImmutableList.of(ModulesColumns.updateId),
        UpdatesContract.tableName,
        ImmutableList.of(UpdatesContract.UpdatesColumns.id));
  }

  /**
   * Describes the key-value pairs stored for a particular update.
   */
  public static class UpdatesExtrasContract {
    public static String tableName = "package_updates_extras";

    /**
     * Describes the columns in the update extras table.
     */
    public static class UpdatesExtrasColumns {
      /**
       * These columns allow null. SQLite treats nulls as distinct in a UNIQUE constraint, so rows
       * with a null update_id or key are never treated as duplicates.
       */
      public static ColumnDefinition updateId =
          new ColumnDefinition("update_id", "INTEGER");
      public static ColumnDefinition key =
          new ColumnDefinition("key", "TEXT");
      public static ColumnDefinition value =
          new ColumnDefinition("value", "TEXT");
    }

    public static TableConstraint uniqueConstraint = new UniqueConstraint(ImmutableList.of(
        UpdatesExtrasColumns.updateId,
        UpdatesExtrasColumns.key));

    public static TableConstraint foreignKey = new ForeignKeyConstraint(
        ImmutableList.of(UpdatesExtrasColumns.updateId),
        UpdatesContract.tableName,
        ImmutableList.of(UpdatesContract.UpdatesColumns.id));
  }

  /**
   * Describes the key-value pairs stored for a particular module.
   */
  public static class ModulesExtrasContract {
    public static String tableName = "package_modules_extras";

    /**
     * Describes the columns in the modules extras table.
     */
    public static class ModulesExtrasColumns {
      public static ColumnDefinition moduleId =
          new ColumnDefinition("module_id", "INTEGER NOT NULL");
      public static ColumnDefinition key =
          new ColumnDefinition("key", "TEXT NOT NULL");
      public static ColumnDefinition value =
          new ColumnDefinition("value", "TEXT");
    }

    /**
     * One value per (module_id, key). Both columns are NOT NULL, so this pair always identifies
     * one row.
     */
    public static TableConstraint uniqueConstraint = new UniqueConstraint(ImmutableList.of(
        ModulesExtrasColumns.moduleId,
        ModulesExtrasColumns.key));

    public static TableConstraint foreignKey = new ForeignKeyConstraint(
        ImmutableList.of(ModulesExtrasColumns.moduleId),
        ModulesContract.tableName,
        ImmutableList.of(ModulesContract.ModulesColumns.id));
  }

  /**
   * Describes the permissions stored for a particular update.
   */
  public static class PermissionContract {
    public static String tableName = "package_permission";

    /**
     * Describes the columns in the permissions table.
     */
    public static class PermissionColumns {
      /**
       * These columns are nullable like the update extras, so the unique pair below does not
       * reject duplicates where either column is null.
       */
      public static ColumnDefinition updateId =
          new ColumnDefinition("update_id", "INTEGER");
      public static ColumnDefinition permission =
          new ColumnDefinition("permission", "TEXT");
    }

    public static TableConstraint uniqueConstraint = new UniqueConstraint(ImmutableList.of(
        PermissionColumns.updateId,
        PermissionColumns.permission));

    public static TableConstraint foreignKey = new ForeignKeyConstraint(
        ImmutableList.of(PermissionColumns.updateId),
        UpdatesContract.tableName,
        ImmutableList.of(UpdatesContract.UpdatesColumns.id));
  }
}
