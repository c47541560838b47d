package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.content.ContentProviderClient;
import android.os.RemoteException;

import com.facebook.oxygen.sdk.app.openstub.contract.OpenStubContract;

/**
 * Calls the selected method on the content provider and passes the result on to {@link ApplyResultTask}.
 */
class CallMethodTask implements Runnable {
  /**
   * Runs off the UI thread, since it makes a cross-process provider call; all view work is left to
   * ApplyResultTask.
   */
  final OpenStubFragment fragment;

  CallMethodTask(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    ContentProviderClient provider = fragment.contentResolver.get().acquireUnstableContentProviderClient(
        OpenStubContract.PROVIDER);
    Object result;
    // A null client means the provider for this authority could not be found, so a message is
    // shown instead.
    if (provider == null) {
      result = "Could not acquire content provider client.  Check if it's enabled.";
    } else {
      try {
        result = provider.call(fragment.methodSpinner.getSelectedItem().toString(), null,
                fragment.installParams.get(fragment.paramSpinner.getSelectedItem().toString()));
      } catch (RemoteException e) {
        // The exception itself becomes the result and is displayed through its toString().
        result = e;
      } finally {
        provider.release();
      }
    }
    // hand the result over to the next task.
    fragment.uiExecutor.get().execute(new ApplyResultTask(this, result));
  }
}
