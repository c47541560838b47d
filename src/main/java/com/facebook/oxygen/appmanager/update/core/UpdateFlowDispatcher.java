/*
 * Routes a finished operation to the matching UpdateInstallerManager callback according to the
 * update's flow. DELETE goes to the delete callbacks, while INSTALL and UPDATE both go to the
 * install-version callbacks. Any other flow produces a debug line and an
 * UPDATE_OPERATION_UNSUPPORTED_FLOW warning that carries the flow's name and numeric value.
 * dispatchUpdate reports success, and dispatchUpdateWithStatus reports failure with a
 * caller-supplied code and message, using the same branching.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.util.text.StringUtils;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdateFlowDispatcher {
  private static final Class<?> logClass = UpdateFlowDispatcher.class;

  private InjectionContext injector;

  private static volatile UpdateFlowDispatcher instance;
  /**
   * Same lazy creation under the class lock as the other shared services. If obtain returns null
   * nothing is built, and the current value of instance, which may still be null, is returned.
   */
  public static final UpdateFlowDispatcher getInstance(InjectionContext onApplicationContext, Object ignore) {
    if (instance == null) {
      synchronized(UpdateFlowDispatcher.class){
        PooledInjectionContext injection = PooledInjectionContext.obtain(instance, onApplicationContext);
        if (injection != null) {
          try {
            InjectionContext scopedContext = onApplicationContext.getScopedInjector();
            instance = new UpdateFlowDispatcher(scopedContext);
          } finally {
            injection.release();
          }
        }
      }
    }
    return instance;
  }

  public UpdateFlowDispatcher(InjectionContext onApplicationContext) {
    injector = new InjectionContext(2, onApplicationContext);
  }

  /**
   * Success path: for a flow other than DELETE, INSTALL or UPDATE, no manager callback runs and
   * only the warning is logged.
   */
  public final void dispatchUpdate(UpdateInfo updateInfo) {
    UpdateInfoContract.Flow flow = updateInfo.getFlow();
    if (flow == UpdateInfoContract.Flow.DELETE) {
      ((UpdateInstallerManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onDeleteSuccess(updateInfo);
    } else if (flow == UpdateInfoContract.Flow.INSTALL || flow == UpdateInfoContract.Flow.UPDATE) {
      ((UpdateInstallerManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionSuccess(updateInfo);
    } else {
      // The flow is named in both the debug log and the warning, each with its numeric value.
      DebugLogger.debug(
          logClass, "Unknown flow %s (%d)", flow.name(), flow.asInt());
      ((ErrorLogger) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, injector)).logWarning(
          "UPDATE_OPERATION_UNSUPPORTED_FLOW",
          StringUtils.format(
              "Unknown operation flow %s (%d)",
              flow.name(),
              flow.asInt()));
    }
  }

  /**
   * Failure path: the error code and message go unchanged to onDeleteFailed or
   * onInstallVersionFailed. For an unknown flow they are dropped, and the warning carries only the
   * flow.
   */
  public final void dispatchUpdateWithStatus(UpdateInfo updateInfo, String errorCode, String errorMessage) {
    UpdateInfoContract.Flow flow = updateInfo.getFlow();
    if (flow == UpdateInfoContract.Flow.DELETE) {
      ((UpdateInstallerManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onDeleteFailed(updateInfo, errorCode, errorMessage);
    } else if (flow == UpdateInfoContract.Flow.INSTALL || flow == UpdateInfoContract.Flow.UPDATE) {
      ((UpdateInstallerManager) ServiceLocator.getInstance(1, BindingIds.BindingKeys.UPDATE_INSTALLER_MANAGER, injector)).onInstallVersionFailed(updateInfo, errorCode, errorMessage);
    } else {
      DebugLogger.debug(
          logClass, "Unknown flow %s (%d)", flow.name(), flow.asInt());
      ((ErrorLogger) ServiceLocator.getInstance(0, BindingIds.BindingKeys.ERROR_LOGGER, injector)).logWarning(
          "UPDATE_OPERATION_UNSUPPORTED_FLOW",
          StringUtils.format(
              "Unknown operation flow %s (%d)",
              flow.name(),
              flow.asInt()));
    }
  }
}
