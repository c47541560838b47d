/*
 * Turns change notifications from the modules provider into typed callbacks. The content observer
 * runs on the adapter's handler and takes the session id from the changed uri. It fetches that
 * session's state through the adapter and hands it to the install or delete callback according to
 * its flow. The observer hears nothing until the adapter's registerListener registers it, and
 * nothing after unregisterListener.
 */
package com.facebook.oxygen.sdk.app.appmanager.modules.client;

import android.database.ContentObserver;
import android.net.Uri;

import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleDeleteSessionState;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleInstallSessionState;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModuleSessionState;

/**
 * Told of each changed module session (content://AUTHORITY/PACKAGE/sessions/ID): the session's new
 * state is fetched and handed on by flow; when it can't be fetched, onPingResult gets the id and
 * the error.
 */
public abstract class ModuleSessionListener {
  final ContentObserver observer;
  private final ModeCallbackAdapter moduleManager;

  public ModuleSessionListener(ModeCallbackAdapter moduleManager) {
    this.moduleManager = moduleManager;
    this.observer = new ContentObserver(moduleManager.handler) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        // Expects the uri to end in the session id, so that .../PACKAGE/sessions/42 gives 42.
        onSessionChanged(Long.parseLong(uri.getLastPathSegment()));
      }
    };
  }

  void onSessionChanged(long sessionId) {
    ModuleSessionState state;
    try {
      state = moduleManager.getModuleSessionState(sessionId);
    } catch (Exception e) {
      onPingResult(sessionId, e);
      return;
    }
    if (state.getFlow() == ModuleSessionState.Flow.INSTALL) {
      onInstallSessionChanged(ModuleSessionState.asInstallState(state));
    } else {
      onDeleteSessionChanged(ModuleSessionState.asDeleteState(state));
    }
  }

  public abstract void onInstallSessionChanged(ModuleInstallSessionState state);

  public abstract void onDeleteSessionChanged(ModuleDeleteSessionState state);

  public abstract void onPingResult(long sessionId, Throwable error);
}
