package com.facebook.oxygen.appmanager.update.database2;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesContract.ModulesColumns;
import com.facebook.oxygen.common.database.table.ColumnDefinition;
import com.facebook.oxygen.common.database.table.TablePart;
import com.facebook.oxygen.common.database.table.constraint.Constraint;
import com.google.common.collect.ImmutableList;

/**
 * Modules table; each row's update_id must match an update _id. There is no onUpgrade override, so
 * every upgrade, including 17 to 18, runs the TablePart default.
 */
public class ModulesPart extends TablePart {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      ModulesColumns.id,
      ModulesColumns.updateId,
      ModulesColumns.name,
      ModulesColumns.revisionCode);

  private static final ImmutableList<Constraint> constraints = ImmutableList.of(ModulesContract.foreignKey);

  public ModulesPart() {
    super(ModulesContract.tableName, columns, constraints);
  }

  /**
   * Returns the instance bound to modulesPart; create always builds a new one.
   */
  public static final ModulesPart getInstance(InjectorLike injector) {
    return (ModulesPart) Bindings.Resolver.get(
        UpdateModule.ResourceIds.modulesPart, injector, null);
  }

  public static final ModulesPart create(InjectorLike injector, Object ignored) {
    return new ModulesPart();
  }
}
