package com.facebook.oxygen.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.facebook.infer.annotation.Nullsafe;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutorService;

/**
 * Calls into a bound service of another app: each call binds, runs on the executor once the
 * service is connected, completes its future with the result or the failure, and unbinds.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class RemoteServiceClient {
  private final Context context;
  private final String name;
  private final ComponentName serviceComponent;
  private final ExecutorService callOnExecutor;

  public RemoteServiceClient(
      Context context, String name, ComponentName serviceComponent, ExecutorService callOnExecutor) {
    this.context = context;
    this.name = name;
    this.serviceComponent = serviceComponent;
    this.callOnExecutor = callOnExecutor;
  }

  /** One call on the service's binder; its result completes the future. */
  public abstract class AsyncCall {
    private final SettableFuture callback;

    protected AsyncCall(SettableFuture callback) {
      this.callback = callback;
    }

    public abstract Object invokeRemote(IBinder binder) throws RemoteException;
  }

  /** Fails the future at once when the service can't be bound. */
  protected void bindAndCall(final SettableFuture future, final AsyncCall call) {
    ServiceConnection connection =
        new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName component, final IBinder binder) {
            final ServiceConnection self = this;
            callOnExecutor.execute(
                () -> {
                  try {
                    call.callback.set(call.invokeRemote(binder));
                  } catch (Throwable t) {
                    call.callback.setException(t);
                  } finally {
                    context.unbindService(self);
                  }
                });
          }

          @Override
          public void onServiceDisconnected(ComponentName component) {
            future.setException(new IllegalStateException(name + " service disconnected"));
          }
        };
    Intent intent = new Intent().setComponent(serviceComponent);
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      context.unbindService(connection);
      future.setException(new IllegalStateException("Cannot bind to " + name + " service " + serviceComponent));
    }
  }
}
