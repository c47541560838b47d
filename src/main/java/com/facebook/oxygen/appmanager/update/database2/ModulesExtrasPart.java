package com.facebook.oxygen.appmanager.update.database2;

import com.facebook.bindings.Bindings;
import com.facebook.inject.InjectorLike;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesExtrasContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesExtrasContract.ModulesExtrasColumns;
import com.facebook.oxygen.common.database.table.ColumnDefinition;
import com.facebook.oxygen.common.database.table.TablePart;
import com.facebook.oxygen.common.database.table.constraint.Constraint;
import com.google.common.collect.ImmutableList;

/**
 * Per-module key/value pairs. Each row's module_id must match a module _id, and a module holds at
 * most one row for each key.
 */
public class ModulesExtrasPart extends TablePart {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      ModulesExtrasColumns.moduleId,
      ModulesExtrasColumns.key,
      ModulesExtrasColumns.value);

  private static final ImmutableList<Constraint> constraints = ImmutableList.of(
      ModulesExtrasContract.uniqueConstraint,
      ModulesExtrasContract.foreignKey);

  public ModulesExtrasPart() {
    super(ModulesExtrasContract.tableName, columns, constraints);
  }

  /**
   * Returns the instance bound to the modulesExtrasPart id. create below builds a new instance on
   * every call and ignores both arguments.
   */
  public static final ModulesExtrasPart getInstance(InjectorLike injector) {
    return (ModulesExtrasPart) Bindings.Resolver.get(
        UpdateModule.ResourceIds.modulesExtrasPart, injector, null);
  }

  public static final ModulesExtrasPart create(InjectorLike injector, Object ignored) {
    return new ModulesExtrasPart();
  }
}
