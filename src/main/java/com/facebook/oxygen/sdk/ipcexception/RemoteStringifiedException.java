/*
 * Carries a remote failure that arrived only as a message string or an error code, keeping its
 * IpcException.
 */
package com.facebook.oxygen.sdk.ipcexception;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class RemoteStringifiedException extends Throwable {
  private final IpcException mIpcException;

  public RemoteStringifiedException(String errorMsg, IpcException ipcException) {
    super(errorMsg);
    this.mIpcException = ipcException;
  }
}
