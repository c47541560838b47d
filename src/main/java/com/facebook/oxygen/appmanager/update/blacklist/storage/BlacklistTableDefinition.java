/*
 * Defines the blacklist table from the schema's table name and column definitions, and exposes it
 * through the injector registry under tableDefinitionId.
 */
package com.facebook.oxygen.appmanager.update.blacklist.storage;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.database.schema.ColumnDefinition;
import com.facebook.oxygen.common.database.schema.TableDefinition;
import com.google.common.collect.ImmutableList;

public class BlacklistTableDefinition extends TableDefinition {

  /**
   * The column order is id, package name, version code, reason, author, comment, using the same
   * objects the storage reads its names from.
   */
  private final static ImmutableList<ColumnDefinition> columns = ImmutableList.of(
      BlacklistSchema.BlacklistTable.BlacklistColumns.idColumn,
      BlacklistSchema.BlacklistTable.BlacklistColumns.packageNameColumn,
      BlacklistSchema.BlacklistTable.BlacklistColumns.versionCodeColumn,
      BlacklistSchema.BlacklistTable.BlacklistColumns.reasonColumn,
      BlacklistSchema.BlacklistTable.BlacklistColumns.authorColumn,
      BlacklistSchema.BlacklistTable.BlacklistColumns.commentColumn);

  public static final BlacklistTableDefinition getInstance(
          InjectionContext injector) {
    return (BlacklistTableDefinition) InjectorRegistry.getInstance(
            BlacklistBindings.BindingIds.tableDefinitionId,
            injector,
            null);
  }

  /**
   * Ignores both arguments and builds a fresh definition; getInstance reaches the registry's
   * shared copy.
   */
  public static final BlacklistTableDefinition create(
      InjectionContext injector,
      Object scopeAwareInjector) {
    return new BlacklistTableDefinition();
  }

  public BlacklistTableDefinition() {
    super(BlacklistSchema.BlacklistTable.tableName, columns);
  }
}
