/*
 * Row visitor that turns each module row into an UpdateModuleInfo, with the module's extras read
 * by its own id, and files it under its parent update id. RestoredUpdateInfoLoader reads the
 * resulting multimap when it rebuilds updates.
 */
package com.facebook.oxygen.appmanager.update.database;

import android.database.Cursor;

import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.collect.ListMultimap;

class ModuleInfoLoader implements UpdateInfoStore.RowVisitor {
  final UpdateInfoStore store;
  final int parentIdIndex;
  final int idIndex;
  final int nameIndex;
  final int versionIndex;
  final ListMultimap<Long, UpdateModuleInfo> moduleInfos;

  ModuleInfoLoader(
      UpdateInfoStore store, int parentIdIndex, int idIndex, int nameIndex,
      int versionIndex, ListMultimap<Long, UpdateModuleInfo> moduleInfos) {
    this.store = store;
    this.parentIdIndex = parentIdIndex;
    this.idIndex = idIndex;
    this.nameIndex = nameIndex;
    this.versionIndex = versionIndex;
    this.moduleInfos = moduleInfos;
  }

  @Override
  public void visit(Cursor cursor) {
    long parentId = cursor.getLong(this.parentIdIndex);
    long id = cursor.getLong(this.idIndex);
    String packageName = cursor.getString(this.nameIndex);
    int version = cursor.getInt(this.versionIndex);
    // Extras are keyed by the module id, not the parent id, so this makes one extras read per
    // module row.
    Extras extras = this.store.schemaProvider.get().read(id);
    UpdateModuleInfo moduleInfo = this.store.moduleInfoFactoryProvider.get().create(
        id, parentId, packageName, version, extras);
    // The list multimap keeps rows in cursor order: modules 3 and 4 under update 7 give [3, 4] for
    // key 7.
    this.moduleInfos.put(parentId, moduleInfo);
  }
}
