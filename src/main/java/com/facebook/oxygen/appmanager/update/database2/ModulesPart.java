package com.facebook.oxygen.appmanager.update.database2;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesContract;
import com.facebook.oxygen.appmanager.update.database2.DatabaseContract.ModulesContract.ModulesColumns;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.facebook.oxygen.common.database.schema.constraints.TableConstraint;
import com.google.common.collect.ImmutableList;

/**
 * Modules table; each row's update_id must match an update _id. There is no onUpgrade override, so
 * every upgrade, including 17 to 18, runs the TableDefinition default.
 */
public class ModulesPart extends TableDefinition {
  private static final ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      ModulesColumns.id,
      ModulesColumns.updateId,
      ModulesColumns.name,
      ModulesColumns.revisionCode);

  private static final ImmutableList<TableConstraint> constraints = ImmutableList.of(ModulesContract.foreignKey);

  public ModulesPart() {
    super(ModulesContract.tableName, columns, constraints);
  }

  /**
   * Returns the instance bound to modulesPart; create always builds a new one.
   */
  public static final ModulesPart getInstance(InjectionContext injector) {
    return (ModulesPart) InjectorRegistry.getInstance(
        BindingIds.BindingKeys.MODULES_PART, injector, null);
  }

  public static final ModulesPart create(InjectionContext injector, Object ignored) {
    return new ModulesPart();
  }
}
