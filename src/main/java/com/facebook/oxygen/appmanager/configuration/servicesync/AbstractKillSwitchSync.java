/*
 * Writes one gatekeeper flag into the FbServices configuration provider as 1 or 0, with each
 * subclass naming the flag, the target column and the error tag. Both the periodic run and a
 * gatekeeper update listing the subclass's flag lead to the same sync, which opens an unstable
 * provider client, reads the flag, issues an update and releases the client in every case.
 */
package com.facebook.oxygen.appmanager.configuration.servicesync;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.configuration.ConfigurationContract;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

/**
 * Pushes the value of a gatekeeper-backed kill switch to FbServices.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class AbstractKillSwitchSync implements PeriodicWorkTask, GatekeeperStore {

  private Provider<FeatureFlags> killSwitchStore;
  private Provider<ContentResolver> contentResolver;
  private Provider<ErrorLogger> errorReporter;

  public AbstractKillSwitchSync(Context context) {
    this.killSwitchStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, context);
    this.contentResolver = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTENT_RESOLVER, context);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
  }

  @Override
  public void onGatekeepersChanged(Set<String> updatedGatekeepers) {
    // Gatekeeper changes that do not include this subclass's flag are ignored, so unrelated
    // updates cause no provider call.
    if (updatedGatekeepers.contains(getFlagName())) {
      syncKillSwitch();
    }
  }

  @Override
  public void run() {
    syncKillSwitch();
  }

  protected abstract String getFlagName();

  protected abstract String getColumnName();

  /** Tag for reporting errors to the error logger. */
  protected abstract String getFailureTag();

  protected void syncKillSwitch() {
    ContentProviderClient contentProvider = null;
    try {
      contentProvider =
          contentResolver.get().acquireUnstableContentProviderClient(ConfigurationContract.contentUri);
      // A null client means nothing answers the URI; the sync returns quietly and the finally
      // block has nothing to release.
      if (contentProvider == null) {
        // FbServices is not present on the device.
        return;
      }
      final boolean isEnabled = killSwitchStore.get().isEnabled(getFlagName());
      final ContentValues values = new ContentValues();
      values.put(getColumnName(), isEnabled ? 1 : 0);
      contentProvider.update(ConfigurationContract.contentUri, values, null, null);
    } catch (DeadObjectException doe) {
      // A dead provider process is only logged locally; DeadObjectException extends
      // RemoteException, so this catch has to come before the broader one.
      DebugLogger.error(getName(), "hit DOE while updating FbServicesGK", doe);
    } catch (RemoteException e) {
      // Other remote failures go to the error logger under the subclass's tag; exceptions that are
      // not RemoteException are not caught and reach the caller.
      errorReporter.get().logError(getFailureTag(), e);
    } finally {
      // Releasing in finally frees the client on success, early return after acquisition, and
      // every caught or uncaught failure.
      if (contentProvider != null) {
        contentProvider.release();
      }
    }
  }
}
