/*
 * Row visitor that collects file names from the file table into a multimap keyed by update id, so
 * the store can attach them to each restored update.
 */
package com.facebook.oxygen.appmanager.update.database;

import android.database.Cursor;

import com.google.common.collect.SetMultimap;

class FileNamesLoader implements UpdateInfoStore.RowVisitor {
  final UpdateInfoStore store;
  final int idIndex;
  final int nameIndex;
  final SetMultimap<Long, String> fileNames;

  FileNamesLoader(UpdateInfoStore store, int idIndex, int nameIndex,
      SetMultimap<Long, String> fileNames) {
    this.store = store;
    this.idIndex = idIndex;
    this.nameIndex = nameIndex;
    this.fileNames = fileNames;
  }

  @Override
  public void visit(Cursor cursor) {
    long updateId = cursor.getLong(this.idIndex);
    String fileName = cursor.getString(this.nameIndex);
    // The set multimap keeps a repeated name under the same id only once.
    this.fileNames.put(updateId, fileName);
  }
}
