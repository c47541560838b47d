/*
 * Serves one custom transaction code. onTransact reads a method name and a Bundle from the parcel,
 * call dispatches it to NekoDirectService, and the answer Bundle or the failure is written to the
 * reply. All other codes go to Binder.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder that {@link NekoDirectService} hands to bound callers. One transaction carries a
 * method name ("install", "delete" or "cancel") and its extras, and answers with a Bundle, with the
 * same keys as the calls of {@link NekoDirectProvider}.
 */
public class NekoDirectBinder extends Binder {
  public static final int TRANSACTION_CALL = IBinder.FIRST_CALL_TRANSACTION;

  private final NekoDirectService service;

  public NekoDirectBinder(NekoDirectService service) {
    this.service = service;
  }

  /**
   * install answers the new update's id under update_id, delete answers its id under result, and
   * cancel answers a boolean under result. An unknown name throws IllegalArgumentException.
   */
  public Bundle call(String method, Bundle extras) throws Exception {
    Bundle result = new Bundle();
    switch (method) {
      case "install":
        result.putLong("update_id", service.installPackage(
            extras.getString("package_name"), extras.getInt("version_code"), extras).getUpdateId());
        return result;
      case "delete":
        result.putLong("result",
            service.deletePackage(extras.getString("package_name"), extras).getUpdateId());
        return result;
      case "cancel":
        result.putBoolean("result", service.handleUpdateById(extras.getLong("update_id")));
        return result;
      default:
        throw new IllegalArgumentException("Call for method with name '" + method
            + "' is not supported");
    }
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    if (code != TRANSACTION_CALL) {
      return super.onTransact(code, data, reply, flags);
    }
    // The sender must write the method string first and the extras Bundle second.
    String method = data.readString();
    // A null method or null extras fails inside call with a NullPointerException, which goes back
    // to the caller like any other runtime exception.
    Bundle extras = data.readBundle(getClass().getClassLoader());
    Bundle result;
    try {
      result = call(method, extras);
    } catch (RuntimeException e) {
      reply.writeException(e);
      return true;
    } catch (Exception e) {
      // Checked exceptions are wrapped in an unchecked IllegalStateException before they are
      // written to the reply.
      reply.writeException(new IllegalStateException(e));
      return true;
    }
    // The no-exception header goes first because the reader checks for an exception before it
    // reads the Bundle.
    reply.writeNoException();
    reply.writeBundle(result);
    return true;
  }
}
