/*
 * Row visitor that adds each row's module id to a caller-owned set; queryModuleIds uses it to find
 * which module extras to delete.
 */
package com.facebook.oxygen.appmanager.update.database;

import android.database.Cursor;

import java.util.Set;

class IdSetLoader implements UpdateInfoStore.RowVisitor {
    final UpdateInfoStore store;
    final int idIndex;
    final Set<Long> ids;

    IdSetLoader(UpdateInfoStore store, int idIndex, Set<Long> ids) {
      this.store = store;
      this.idIndex = idIndex;
      this.ids = ids;
    }

    @Override
    public void visit(Cursor cursor) {
      long moduleId = cursor.getLong(idIndex);
      this.ids.add(moduleId);
    }
  };
