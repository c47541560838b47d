package com.facebook.oxygen.appmanager.devex.ui.journal;

class ClearJournalTask implements Runnable {
  final JournalListFragment outerFragment;

  ClearJournalTask(JournalListFragment outerFragment) {
    this.outerFragment = outerFragment;
  }

  @Override
  public void run() {
    // Delete first so the following query sees the emptied table.
    outerFragment.deleteEntries();
    outerFragment.refreshJournal();
  }
}
