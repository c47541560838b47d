/*
 * Task that shows a short toast with a fixed message. The exposure listener posts it to its
 * executor, and the listener's context provider is read only when the task runs.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import android.widget.Toast;

class ExposureToastRunnable implements Runnable {
    final StubInstallQeExposureListener owner;
    final String toastMsg;

    ExposureToastRunnable(StubInstallQeExposureListener owner, String toastMsg) {
        this.owner = owner;
        this.toastMsg = toastMsg;
    }

    @Override
    public void run() {
        // The context is fetched only when the task runs.
        Toast.makeText(this.owner.context.get(), this.toastMsg, Toast.LENGTH_SHORT).show();
    }
}
