/*
 * Runs the journal query on whatever thread calls it and returns a Cursor over all columns of the
 * matching rows. The filter is a ready-made SQL selection built by the fragment's buildQuery, and
 * null selects every row.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.oxygen.appmanager.devex.ui.journal2.JournalContract;
import com.facebook.oxygen.appmanager.devex.ui.journal2.JournalDatabase;

import java.util.concurrent.Callable;

class JournalQueryCallable implements Callable<Cursor> {
  final JournalListFragment outerFragment;
  final String filter;

  JournalQueryCallable(JournalListFragment outerFragment, String filter) {
    this.outerFragment = outerFragment;
    this.filter = filter;
  }

  @Override
  public Cursor call() {
    return queryRows();
  }

  public Cursor queryRows() {
    JournalDatabase db = outerFragment.databaseProvider.get();
    SQLiteDatabase sql_db = db.getDatabase();
    // DESC puts the largest timestamp, the newest entry, at the top of the list.
    String order = JournalContract.Journal.Columns.timestampColumn.getName() + " DESC";
    return sql_db.query(
        JournalContract.Journal.tableName,
        null /* columns */,
        filter /* selection */,
        null /* select_args */,
        null /* group_by */,
        null /* having */,
        order /* order_by */);
  }
}
