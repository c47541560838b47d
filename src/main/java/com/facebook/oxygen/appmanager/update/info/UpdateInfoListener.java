package com.facebook.oxygen.appmanager.update.info;

import java.util.Set;

/**
 * The interface that the classes that would like to get notified about the update info changes should
 * implement.
 */
public interface UpdateInfoListener {
  /**
   * Called when an update info entity is created.
   */
  void onCreated(UpdateInfo updateInfo, CreationType creationType);

  /**
   * Called when fields of an update info entity change.
   */
  void onChanged(UpdateInfo updateInfo, Set<String> changes);

  /**
   * Called when fields of a module of an update change.
   */
  void onModuleChanged(
      UpdateInfo updateInfo,
      UpdateModuleInfo moduleInfo,
      Set<String> changedKeys);

  /**
   * Called when an update info entity is deleted.
   */
  void onDeleted(UpdateInfo updateInfo);

  /**
   * Creation modes for UpdateInfo entities
   */
  enum CreationType {
    // Newly added entity
    NEW,
    // Restored entity
    RESTORED
  }
}
