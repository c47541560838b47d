package com.facebook.oxygen.appmanager.update.database2;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.helper.DatabaseSchema;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.collect.ImmutableList;

public class UpdatesDatabase extends DatabaseSchema {
  /**
   * Each version is a threshold in onUpgrade: a database below it gets that step. The derived
   * values are versionModuleExtras = 16 + 1 = 17 and versionLatest = 17 + 1 = 18.
   */
  public static class DatabaseVersions {
    public static int versionBase = 2;
    public static int versionApprovals = 7;
    public static int versionDependencies = 16;
    public static int versionModuleExtras = versionDependencies + 1;
    /** Most recent version of the database. */
    public static int versionLatest = versionModuleExtras + 1;
  }

  private final ErrorLogger errorReporter;

  public static final UpdatesDatabase getInstance(InjectionContext injector) {
    return (UpdatesDatabase) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.UPDATES_DATABASE, injector, null);
  }

  public static final UpdatesDatabase create(InjectionContext injector, Object ignored) {
    return new UpdatesDatabase(
        UpdatesPart.getInstance(injector),
        ModulesPart.getInstance(injector),
        UpdatesExtrasPart.getInstance(injector),
        ModulesExtrasPart.getInstance(injector),
        PermissionPart.getInstance(injector),
        ErrorReportingModule.getErrorLogger(injector));
  }

  public UpdatesDatabase(
      UpdatesPart updatesPart,
      ModulesPart modulesPart,
      UpdatesExtrasPart updatesExtrasPart,
      ModulesExtrasPart modulesExtrasPart,
      PermissionPart permissionPart,
      ErrorLogger errorReporter) {
    // The updates table is listed before the modules, extras and permission tables whose foreign
    // keys point at it.
    super(
        // Name of the database
        "package_updates",

        // Current version of the database
        DatabaseVersions.versionLatest,

        // List of parts belonging to the database
        ImmutableList.of(
            updatesPart,
            modulesPart,
            updatesExtrasPart,
            modulesExtrasPart,
            permissionPart));
    this.errorReporter = errorReporter;
  }

  @Override
  protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The parts' upgrades run first, even on a downgrade. The warning below is logged only after
    // they have run.
    super.onUpgrade(db, oldVersion, newVersion);

    // Ignore downgrades.
    if (oldVersion > newVersion) {
      errorReporter.logWarning(
          "UpdateSchemaPart",
          "Version downgrade happened for the following part: package_updates");
      return;
    }

    // Example: a database at version 5 runs both statements below, one at 10 runs only the second,
    // and one at 16 or later runs neither.
    if (oldVersion < DatabaseVersions.versionApprovals) {
      db.execSQL(TableDefinition.statementFor("approvals"));
    }

    if (oldVersion < DatabaseVersions.versionDependencies) {
      db.execSQL(TableDefinition.statementFor("package_dependencies"));
    }
  }
}
