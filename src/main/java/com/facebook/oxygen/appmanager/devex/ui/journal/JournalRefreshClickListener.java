/*
 * Click handler that re-runs the journal query through the fragment, reapplying the current filter
 * text and resetting the count placeholder.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.view.View;

class JournalRefreshClickListener implements View.OnClickListener {
  final JournalListFragment outerFragment;

  JournalRefreshClickListener(JournalListFragment outerFragment) {
    this.outerFragment = outerFragment;
  }

  @Override
  public void onClick(View view) {
    outerFragment.refreshJournal();
  }
}
