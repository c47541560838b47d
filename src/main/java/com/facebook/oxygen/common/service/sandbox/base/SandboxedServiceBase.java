package com.facebook.oxygen.common.service.sandbox.base;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.facebook.debug.log.DebugLogger;

/**
 * Host of a service that runs in an isolated process. Such a process has no access to the app's
 * data, so the host uses no injector: a caller binds to it and gets a plain binder back.
 */
public abstract class SandboxedServiceBase extends Service {
  private final Binder binder = new Binder();

  @Override
  public IBinder onBind(Intent intent) {
    DebugLogger.debug(getClass(), "onBind(): %s", intent);
    return binder;
  }
}
