/*
 * Row visitor that rebuilds an UpdateInfo for each stored update row from three sources: the
 * module and file multimaps loaded beforehand, and that update's extras. Updates already in the
 * store's cache are left as they are. Listeners see a RESTORED creation only for entries this
 * visitor actually inserts.
 */
package com.facebook.oxygen.appmanager.update.database;

import android.database.Cursor;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListenerDispatcher;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;

import java.util.List;
import java.util.Set;

class RestoredUpdateInfoLoader implements UpdateInfoStore.RowVisitor {
  final UpdateInfoStore store;
  final int idIndex;
  final int nameIndex;
  final int versionIndex;
  final ListMultimap<Long, UpdateModuleInfo> moduleInfos;
  final SetMultimap<Long, String> fileNames;

  RestoredUpdateInfoLoader(UpdateInfoStore store, int idIndex, int nameIndex,
      int versionIndex, ListMultimap<Long, UpdateModuleInfo> moduleInfos,
      SetMultimap<Long, String> fileNames) {
    this.store = store;
    this.idIndex = idIndex;
    this.nameIndex = nameIndex;
    this.versionIndex = versionIndex;
    this.moduleInfos = moduleInfos;
    this.fileNames = fileNames;
  }

  @Override
  public void visit(Cursor cursor) {
    long updateId = cursor.getLong(this.idIndex);
    // An id that is already cached keeps its existing object, for example one added by createInfo
    // before the first load.
    if (this.store.infoCache.containsKey(updateId)) {
      return;
    }
    String packageName = cursor.getString(this.nameIndex);
    int version = cursor.getInt(this.versionIndex);

    // Guava multimaps return an empty collection for an id with no rows, so an update without
    // modules or files is still built.
    List<UpdateModuleInfo> updateModuleInfoList = this.moduleInfos.get(updateId);

    Set<String> files = this.fileNames.get(updateId);

    Extras extras = this.store.storeSchemaProvider.get().read(updateId);
    // Passes true here, where createInfo passes false.
    UpdateInfo updateInfo = this.store.infoFactoryProvider.get().create(
        updateId, packageName, version, true,
        updateModuleInfoList, files, extras);

    // putIfAbsent returns null only when this object was the one stored, and that decides whether
    // the event fires.
    UpdateInfo info = this.store.infoCache.putIfAbsent(updateId, updateInfo);

    if (info == null) {
      final UpdateInfoListenerDispatcher listener =
          this.store.listenerProvider.get();
      listener.dispatchCreated(updateInfo,
          UpdateInfoListener.CreationType.RESTORED);
    }
  }
}
