/*
 * Makes the "install" call on the open stub content provider from the background executor, passing
 * the prebuilt "install_params" bundle. The reply, an error text or the caught RemoteException
 * goes to ShowResultTask on the UI executor for display.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.RemoteException;

import com.facebook.oxygen.sdk.app.openstub.contract.OpenStubContract;

import java.util.concurrent.ExecutorService;

class InstallCallTask implements Runnable {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  InstallCallTask(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    Object reply;
    // An unstable client is acquired; a null client means the provider could not be resolved, and
    // that case becomes the text shown as the reply.
    final ContentProviderClient client =
        ((ContentResolver) fragment.contentResolver.get())
            .acquireUnstableContentProviderClient(
                OpenStubContract.PROVIDER);
    if (client == null) {
      reply =
          "Could not acquire content provider client.  Check if it's enabled.";
    } else {
      try {
        String methodName = "install";
        reply = client.call(
            methodName,
            null,
            fragment.installParams.get("install_params"));
      } catch (RemoteException e) {
        reply = e;
      } finally {
        // Released in finally so the client is given back whether call returns or throws.
        client.release();
      }
    }
    ((ExecutorService) fragment.uiExecutor.get())
        .execute(new ShowResultTask(InstallCallTask.this, reply));
  }
}
