/*
 * Listens for update-record changes and, when a change touches the state field and the new state
 * is final, asks the install queue manager to start queued installs. Deletions, creations and
 * module changes are ignored. Instances are built through getInstance inside the given injector
 * scope.
 */
package com.facebook.oxygen.appmanager.update.installqueue;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;

import java.util.Set;

/**
 * A receiver for UpdateInfo changes to be able to resume queued installs when an update reaches
 * a final state.
 */
public class InstallQueueInfoListener implements UpdateInfoListener {

  /**
   * Dereferenced only in onChanged, so the manager is fetched only once a final state is seen.
   */
  private final Provider<InstallQueueManager> queueManagerProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER);
  private InjectionContext injectionContext;

  public static final InstallQueueInfoListener getInstance(
      InjectionContext context, Object unused) {
    try {
      // Entering the scope around construction makes the field initializer's registry lookup run
      // inside it; finally exits the scope even if construction throws.
      InjectorRegistry.enterScope(context);
      return new InstallQueueInfoListener(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public InstallQueueInfoListener(InjectionContext context) {
    injectionContext = new InjectionContext(0, context);
  }

  @Override
  public void onChanged(UpdateInfo updateInfo, Set<String> changedFields) {
    // State did not change.
    if (!changedFields.contains("state")) {
      // Only a change set naming "state" matters; any other set of changed fields ends here.
      return;
    }

    // New state is not final, just return.
    if (!updateInfo.getState().isFinal()) {
      return;
    }

    // Releasing here lets installs queued behind this update start once it has ended.
    queueManagerProvider.get().onUpdateStateChanged(updateInfo);
  }

  @Override
  public void onDeleted(UpdateInfo updateInfo) {}

  @Override
  public void onCreated(UpdateInfo updateInfo, CreationType creationType) {}

  @Override
  public void onModuleChanged(
      UpdateInfo updateInfo,
      UpdateModuleInfo updateModuleInfo,
      Set<String> changedFields) {}
}
