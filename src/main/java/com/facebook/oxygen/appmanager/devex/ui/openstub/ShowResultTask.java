/*
 * Shows the reply of InstallCallTask on the UI thread; String.valueOf turns a Bundle, an exception
 * or a null reply into text, with null shown as "null".
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.view.View;

class ShowResultTask implements Runnable {
  /**
   * Final parent task.
   */
  final InstallCallTask parentTask;

  /**
   * Final result.
   */
  final Object result;

  ShowResultTask(InstallCallTask parentTask, Object result) {
    this.parentTask = parentTask;
    this.result = result;
  }

  @Override
  public void run() {
    parentTask.fragment.resultView.setText(String.valueOf(result));
    parentTask.fragment.resultView.setVisibility(View.VISIBLE);
  }
}
