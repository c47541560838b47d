/*
 * Runnable posted by CountersStore.scheduleFlush that runs the store's flush on the handler.
 */
package com.facebook.preloads.platform.common.counters.store;

/* package */ class FlushTask implements Runnable {
    final CountersStore outer;

    FlushTask(CountersStore outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.flush();
    }
}
