/*
 * Future callback that swaps a progress view for a result text view, then appends either the
 * returned string or Error.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;

class FetchResultCallback implements FutureCallback<Object> {
    final DeviceInfoActivity activity;
    final View progressView;
    final TextView resultView;

    FetchResultCallback(DeviceInfoActivity activity, View progressView, TextView resultView) {
        this.activity = activity;
        this.progressView = progressView;
        this.resultView = resultView;
    }

    private void showResult() {
        // 8 is View.GONE and 0 is View.VISIBLE.
        this.progressView.setVisibility(8);
        this.resultView.setVisibility(0);
    }

    @Override // com.google.common.util.concurrent.FutureCallback
    public void onSuccess(Object obj) {
        showResult();
        // The result is cast to String and appended, so any text already in the view stays in
        // front of it.
        this.resultView.append((String) obj);
    }

    @Override // com.google.common.util.concurrent.FutureCallback
    public void onFailure(Throwable t) {
        showResult();
        this.resultView.append("Error");
    }
}
