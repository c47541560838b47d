/*
 * Deletes all journal rows on the executor thread that runs it, then posts refreshJournal to the
 * main looper, because the refresh writes to views.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.os.Handler;
import android.os.Looper;

class ClearJournalTask implements Runnable {
  final JournalListFragment outerFragment;

  ClearJournalTask(JournalListFragment outerFragment) {
    this.outerFragment = outerFragment;
  }

  @Override
  public void run() {
    outerFragment.deleteEntries();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        outerFragment.refreshJournal();
      }
    });
  }
}
