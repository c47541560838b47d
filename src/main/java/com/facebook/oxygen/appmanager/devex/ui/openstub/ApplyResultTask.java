package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.os.Bundle;
import android.view.View;

/**
 * Shows the result of a provider call. For a bundle result it records the returned update id of the
 * selected package when the called method yields one, then calls the fragment's invokeSelectedMethod().
 */
class ApplyResultTask implements Runnable {
  final CallMethodTask task;
  final Object result;

  ApplyResultTask(CallMethodTask task, Object result) {
    this.task = task;
    this.result = result;
  }

  @Override
  public void run() {
    // A null result leaves every view unchanged.
    if (result != null) {
      task.fragment.resultView.setText(String.valueOf(result));
      task.fragment.resultView.setVisibility(View.VISIBLE);
      if (result instanceof Bundle) {
        String selectedMethod = task.fragment.methodSpinner.getSelectedItem()
            .toString();
        // Only these two methods return an update id worth keeping, keyed by the selected package.
        // If the bundle has no "update_id", getLong stores 0.
        if (selectedMethod.equals("get_release_info")
            || selectedMethod.equals("start_flow_with_local_apk")) {
          String packageName = task.fragment.packageSpinner.getSelectedItem()
              .toString();
          task.fragment.updateIds.put(packageName, ((Bundle) result).getLong("update_id"));
        }
        task.fragment.invokeSelectedMethod();
      } else {
        // String or exception results end the flow, so the state view is hidden.
        task.fragment.stateView.setVisibility(View.GONE);
      }
    }
  }
}
