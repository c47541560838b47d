/*
 * Click handler that passes a press of the clear button to the fragment, which runs the deletion
 * on its background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.view.View;

class JournalClearClickListener implements View.OnClickListener {
  final JournalListFragment outerFragment;

  JournalClearClickListener(JournalListFragment outerFragment) {
    this.outerFragment = outerFragment;
  }

  @Override
  public void onClick(View view) {
    outerFragment.clearJournal();
  }
}
