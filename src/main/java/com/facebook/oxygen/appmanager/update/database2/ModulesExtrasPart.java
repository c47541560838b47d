package com.facebook.oxygen.appmanager.update.database2;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesExtrasContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesExtrasContract.ModulesExtrasColumns;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.google.common.collect.ImmutableList;

/**
 * Per-module key/value pairs. Each row's module_id must match a module _id, and a module holds at
 * most one row for each key.
 */
public class ModulesExtrasPart extends TableDefinition {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      ModulesExtrasColumns.moduleId,
      ModulesExtrasColumns.key,
      ModulesExtrasColumns.value);

  private static final ImmutableList<TableConstraint> constraints = ImmutableList.of(
      ModulesExtrasContract.uniqueConstraint,
      ModulesExtrasContract.foreignKey);

  public ModulesExtrasPart() {
    super(ModulesExtrasContract.tableName, columns, constraints);
  }

  /**
   * Returns the instance bound to the modulesExtrasPart id. create below builds a new instance on
   * every call and ignores both arguments.
   */
  public static final ModulesExtrasPart getInstance(InjectionContext injector) {
    return (ModulesExtrasPart) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.MODULES_EXTRAS_PART, injector, null);
  }

  public static final ModulesExtrasPart create(InjectionContext injector, Object ignored) {
    return new ModulesExtrasPart();
  }
}
