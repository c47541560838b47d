/*
 * Marks the local call site of a remote failure; buildThrowable attaches it as the root cause.
 */
package com.facebook.oxygen.sdk.ipcexception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class LocalCallsiteException extends Throwable {
  private IpcException mIpcException;

  public LocalCallsiteException(String errorMsg, IpcException ipcException) {
    super(errorMsg);
    mIpcException = ipcException;
  }
}
