/*
 * Lists journal rows newest first, narrowed by the text in the filter box. Each refresh, on resume
 * or from the refresh button, turns the filter into a SQL where clause and runs
 * JournalQueryCallable on the background executor. JournalQueryCallback then swaps the resulting
 * cursor into the adapter on the UI thread. Clearing hands ClearJournalTask to the same executor,
 * which deletes the rows and posts a refresh. The filter text survives recreation through the
 * saved instance state.
 */
package com.facebook.oxygen.appmanager.devex.ui.journal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.journal2.JournalContract;
import com.facebook.oxygen.appmanager.devex.ui.journal2.JournalDatabase;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Splitter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JournalListFragment extends InjectableFragment {

  static final Class<?> TAG = JournalListFragment.class;

  private final Provider<ListeningExecutorService>
      backgroundExecutor = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  private final Provider<FluentCallbacks>
      queryBuilderProvider = InjectorRegistry.getProvider(
          BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);

  /**
   * Package-private because JournalQueryCallable reads it from the executor thread to reach the
   * database.
   */
  final Provider<JournalDatabase> databaseProvider = InjectorRegistry.getProvider(
      BindingIds.BindingKeys.JOURNAL_DATABASE_ID, this);

  private EditText filterInput;
  private Button refreshButton;
  private Button clearButton;

  /**
   * These three are package-private so JournalQueryCallback can swap the cursor and show the row
   * count.
   */
  TextView countView;
  ListView journalList;
  JournalAdapter adapter;

  /**
   * Used only from bindView, which the list calls on the UI thread; SimpleDateFormat is not safe
   * to share across threads.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before any view exists, so onCreateView can attach it and onDestroy can release its
    // cursor even if no query ever finished.
    adapter = new JournalAdapter(getContext());
  }

  private void setListFastScroll(ListView list) {
    list.setFastScrollAlwaysVisible(true);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      final Bundle savedInstanceState) {
    View container_ = inflater.inflate(
        ResourceIds.LayoutRes.fragment_journal_list, container, false);

    // Bind references to the UI.
    journalList = (ListView) findView(container_, ResourceIds.IdRes.list);
    filterInput = (EditText) findView(container_, ResourceIds.IdRes.filter);
    countView = (TextView) findView(container_, ResourceIds.IdRes.count);
    refreshButton = (Button) findView(container_, ResourceIds.IdRes.refresh);
    clearButton = (Button) findView(container_, ResourceIds.IdRes.clear);

    // Bind the adapter and listeners to the UI.
    journalList.setAdapter(adapter);
    journalList.setFastScrollEnabled(true);
    setListFastScroll(journalList);
    refreshButton.setOnClickListener(new JournalRefreshClickListener(this));
    clearButton.setOnClickListener(new JournalClearClickListener(this));

    // Restore the saved state into the UI.
    if (savedInstanceState != null) {
      // Restored before onResume runs, so the first refresh already applies the saved filter.
      String filter = savedInstanceState.getString(State.FILTER);
      filterInput.setText(filter);
    }

    return container_;
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshJournal();
  }

  @Override
  public void onDestroy() {
    // Closes the cursor currently held by the adapter.
    adapter.changeCursor(null);
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(State.FILTER, getFilterText());
  }

  private String getFilterText() {
    Editable editable = filterInput.getText();
    return editable == null ? null : editable.toString();
  }

  final void clearJournal() {
    // The refresh is not started here: ClearJournalTask posts it after the delete returns, so the
    // list reloads once the rows are gone.
    backgroundExecutor.get().execute(new ClearJournalTask(this));
  }

  final void deleteEntries() {
    SQLiteDatabase db = databaseProvider.get().getDatabase();
    // A null where clause and null arguments delete every row of the journal table, synchronously
    // on the calling thread.
    db.delete(
        JournalContract.Journal.tableName,
        null /* where */,
        null /* where_args */);
  }

  final void refreshJournal() {
    countView.setText("...");
    // buildQuery submits the query at once, and the builder delivers its result to
    // JournalQueryCallback on the UI thread, where views can be touched.
    queryBuilderProvider.get()
        .forFuture(buildQuery()).named("query").attachedTo(this).onUiThread().build()
        .addCallback(new JournalQueryCallback(this));
  }

  private ListenableFuture<Cursor> buildQuery() {
    String filter = getFilterText();
    // Stays null for an empty filter, which makes the query return every row.
    String sqlWhere = null;
    if (!StringUtils.isEmpty(filter)) {
      StringBuilder sqlWhereBuilder = new StringBuilder();
      // Example: "install & com.foo" gives two trimmed terms, so the clause requires the data
      // column to match LIKE '%install%' AND LIKE '%com.foo%'. A single quote is doubled so it
      // stays inside the literal, and % and _ keep their LIKE wildcard meaning. An empty part, as
      // in "a&&b", becomes LIKE '%%' and matches every non-null value.
      Iterable<String> parts = Splitter.on("&").split((CharSequence) filter);
      for (String part : parts) {
        if (sqlWhereBuilder.length() > 0) {
          sqlWhereBuilder.append(" AND ");
        }
        // Every '&'-separated term has to occur in the data column.
        sqlWhereBuilder
            .append(JournalContract.Journal.Columns.dataColumn)
            .append(" LIKE '%")
            .append(part.trim().replace("'", "''"))
            .append("%' ");
      }
      sqlWhere = sqlWhereBuilder.toString();
    }

    return backgroundExecutor.get().submit(new JournalQueryCallable(this, sqlWhere));
  }

  class JournalAdapter extends CursorAdapter {

    public JournalAdapter(Context context) {
      // Starts with no cursor and no auto-requery; rows appear only when JournalQueryCallback
      // hands it a cursor.
      super(context, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return LayoutInflater.from(context).inflate(
          ResourceIds.LayoutRes.item_journal_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      TextView event = (TextView) view.findViewById(ResourceIds.IdRes.journal_event);
      TextView time = (TextView) view.findViewById(ResourceIds.IdRes.journal_time);
      TextView data = (TextView) view.findViewById(ResourceIds.IdRes.journal_data);

      // Indices are looked up by column name on each bind; the query selects all columns, so each
      // lookup finds its column.
      int eventIdx = cursor.getColumnIndex(JournalContract.Journal.Columns.eventColumn.getName());
      int dataIdx = cursor.getColumnIndex(JournalContract.Journal.Columns.dataColumn.getName());
      int timeIdx = cursor.getColumnIndex(JournalContract.Journal.Columns.timestampColumn.getName());
      // The stored timestamp is read as epoch milliseconds and shown in the device's default time
      // zone.
      long timeMs = cursor.getLong(timeIdx);

      event.setText(cursor.getString(eventIdx));
      time.setText(dateFormat.format(new Date(timeMs)));
      data.setText(cursor.getString(dataIdx));
    }
  }

  interface State {
    String FILTER = "filter";
  }
}
