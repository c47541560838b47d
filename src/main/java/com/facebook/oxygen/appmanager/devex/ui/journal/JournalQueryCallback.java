/*
 * Receives the journal query result on the UI thread. Success swaps the cursor in and shows the
 * list's row count; failure shows "!" and logs the error.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.database.Cursor;

import com.facebook.debug.log.DebugLogger;
import com.google.common.util.concurrent.FutureCallback;

class JournalQueryCallback implements FutureCallback<Cursor> {
  final JournalListFragment outerFragment;

  JournalQueryCallback(JournalListFragment outerFragment) {
    this.outerFragment = outerFragment;
  }

  @Override
  public void onSuccess(Cursor result) {
    // changeCursor closes the adapter's previous cursor, so each refresh releases the one before
    // it.
    outerFragment.adapter.changeCursor(result);
    outerFragment.countView.setText(Integer.toString(outerFragment.journalList.getCount()));
  }

  @Override
  public void onFailure(Throwable thrown) {
    outerFragment.countView.setText("!");
    DebugLogger.debug(JournalListFragment.TAG, "Failed to query database.", thrown);
  }
}
