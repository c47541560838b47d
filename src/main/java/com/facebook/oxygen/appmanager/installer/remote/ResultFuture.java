package com.facebook.oxygen.appmanager.installer.remote;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The future a caller of {@link InstallerService} gets: the installer's reply, once the call on
 * its binder completes.
 */
class ResultFuture<T> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<T> {
  ResultFuture(ListenableFuture<T> delegate) {
    super(delegate);
  }
}
