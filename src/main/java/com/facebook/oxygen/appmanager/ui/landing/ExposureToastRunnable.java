package com.facebook.oxygen.appmanager.ui.landing;

import android.content.Context;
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
        // Duration 0 is Toast.LENGTH_SHORT. The context is fetched only when the task runs.
        Toast.makeText((Context) this.owner.context.get(), this.toastMsg, 0).show();
    }
}
