/*
 * Task that moves the observed activity to OPERATION_COMPLETED and then dispatches. The pending
 * state is set first so that the dispatch acts on it.
 */
package com.facebook.oxygen.appmanager.ui.landing;

class OperationCompletedTask implements Runnable {
    final StubInstallActivity.UpdateInfoObserver host;

    OperationCompletedTask(StubInstallActivity.UpdateInfoObserver host) {
        this.host = host;
    }

    @Override
    public void run() {
        this.host.activity.setPendingState(StubInstallState.OPERATION_COMPLETED);
        this.host.activity.dispatchState();
    }
}
