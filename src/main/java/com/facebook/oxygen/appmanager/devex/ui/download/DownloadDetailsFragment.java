/*
 * Shows every column of one download's row as a sorted list of name/value pairs. The download id
 * comes from the fragment arguments. On each resume, reloadCursor queries the system
 * DownloadManager when the id is non-negative and the wrapper when it is negative, then hands the
 * first row to CursorRowAdapter, which copies the values into its own map. A ContentObserver on
 * the cursor calls refreshCursor, which closes and re-queries, so the list follows the download's
 * progress. The cursor is opened in onResume and closed in onPause, so it is only live while the
 * fragment is resumed.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.common.downloadmanager.client.DownloadManagerWrapper;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DownloadDetailsFragment
    extends InjectableFragment {

  /**
   * Maps the id passed in the arguments to the raw id that both download backends are queried
   * with.
   */
  private final Provider<FileDownloader> fileDownloader =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER);
  /**
   * Backend for non-negative download ids.
   */
  private final Provider<DownloadManager> downloadManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DOWNLOAD_MANAGER, this);
  /**
   * Backend for negative download ids, including the -1 fallback from getDownloadId.
   */
  private final Provider<DownloadManagerWrapper> customDownloadManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DOWNLOAD_MANAGER_WRAPPER, this);

  /**
   * Created once and attached to the list in onCreateView; setCursor replaces its whole contents
   * on every reload.
   */
  private final CursorRowAdapter adapter = new CursorRowAdapter();
  private ListView listView;
  private ContentObserver observer;
  /**
   * The current query result; it is replaced on every reload and closed in onPause or before a
   * re-query.
   */
  private Cursor cursor;
  private Handler handler;
  private long downloadId;

  /**
   * Returns -1 when there are no arguments or the key is absent, and -1 takes the wrapper branch
   * in reloadCursor.
   */
  private long getDownloadId() {
    Bundle args = getArguments();
    return args != null ? args.getLong("EXTRA_DOWNLOAD_ID", -1) : -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.downloadId = getDownloadId();
    // The Handler belongs to the thread that runs onCreate, so observer callbacks, and therefore
    // refreshCursor, are posted to that thread.
    this.handler = new Handler();
    this.observer = new DownloadObserver(handler);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_list, container, false);

    listView = (ListView) findView(view, R.id.list);
    listView.setAdapter(adapter);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getActivity().setTitle("Download Details for " + downloadId);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The query is redone on every resume because onPause closes the cursor.
    reloadCursor();
  }

  @Override
  public void onPause() {
    super.onPause();

    // The observer is unregistered before the close, so a closed cursor no longer triggers
    // refreshCursor.
    cursor.unregisterContentObserver(observer);
    cursor.close();
  }

  /**
   * The backend is chosen by the sign of downloadId, but both branches filter by the legacy id
   * that fileDownloader derives from it. When the fragment is detached or has no context, nothing
   * happens and the field keeps the old cursor.
   */
  private void reloadCursor() {
    final Context context = getContext();

    if (isAdded() && context != null) {
      final long legacyId = fileDownloader.get().getLegacyId(downloadId);

      // Non-negative ids are queried through the system DownloadManager.
      if (downloadId >= 0) {
        final DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(legacyId);

        cursor = downloadManager.get().query(query);
      } else {
        final DownloadManagerWrapper.DownloadQueryRequest queryRequest =
            new DownloadManagerWrapper.DownloadQueryRequest();

        queryRequest.setDownloadId(legacyId);

        cursor = customDownloadManager.get().query(queryRequest);
      }

      // The observer is registered on each new cursor, so changes to the queried row lead to
      // another refreshCursor.
      cursor.registerContentObserver(observer);
      // setCursor only reads a row when the cursor is on one. For an empty result, moveToFirst
      // leaves the cursor after the last row, and the adapter shows the single "invalid state"
      // entry.
      cursor.moveToFirst();

      adapter.setCursor(cursor);
    }
  }

  /**
   * Acts only after a first load. The old cursor is closed before reloadCursor assigns a new one.
   */
  private void refreshCursor() {
    if (cursor != null) {
      cursor.close();

      reloadCursor();
    }
  }

  /**
   * Returns a readable form that is shown next to the raw value, or null when the column has none.
   * For example, a total size of "2048" becomes "2.00kb". A null or non-numeric value makes
   * parseInt or parseLong throw NumberFormatException, which the catch turns into null.
   */
  private String formatValue(String key, String value) {
    try {
      if (key.equals(DownloadManager.COLUMN_STATUS)) {
        return DownloadStatus.stringify(Integer.parseInt(value));
      } else if (key.equals(DownloadManager.COLUMN_REASON)) {
        return DownloadReason.stringify(Integer.parseInt(value));
      } else if (key.equals(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) {
        return DownloadListFragment.formatBytes(Long.parseLong(value));
      } else if (key.equals(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) {
        return DownloadListFragment.formatBytes(Long.parseLong(value));
      } else {
        return null;
      }
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Both onChange overloads end in refreshCursor; the one-argument form forwards to the
   * two-argument form.
   */
  private class DownloadObserver extends ContentObserver {
    public DownloadObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      onChange(true, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      refreshCursor();
    }
  }

  /**
   * Holds a snapshot of one cursor row. columns maps each column name to its text value, and
   * columnNames fixes the display order. Both are filled only by setCursor, so later cursor
   * changes are not seen until setCursor runs again.
   */
  private class CursorRowAdapter extends BaseAdapter {

    private Map<String, String> columns = Maps.newHashMap();
    private List<String> columnNames = Lists.newArrayList();

    @Override
    public Object getItem(int position) {
      return getColumnName(position);
    }

    /**
     * Blobs are shown as a placeholder, floats and integers are converted to text, and everything
     * else goes through getString, which also covers the null type. Any exception becomes an
     * "exception: ..." string, so one bad column does not stop the rest from being shown.
     */
    private String readColumnValue(Cursor cursor, int columnIndex) {
      try {
        switch (cursor.getType(columnIndex)) {
          case Cursor.FIELD_TYPE_BLOB:
            return "BLOB";
          case Cursor.FIELD_TYPE_FLOAT:
            return Float.toString(cursor.getFloat(columnIndex));
          case Cursor.FIELD_TYPE_INTEGER:
            return Long.toString(cursor.getLong(columnIndex));
          default:
            return cursor.getString(columnIndex);
        }
      } catch (Throwable t) {
        return "exception: " + t.toString();
      }
    }

    /**
     * Clears the old snapshot first. Values are read only when the cursor is open and on a row;
     * otherwise a single "Cursor" entry with the text "invalid state" takes the place of the
     * columns.
     */
    public void setCursor(final Cursor cursor) {
      columns.clear();
      columnNames.clear();

      if (!cursor.isClosed() && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          final String name = cursor.getColumnName(i);
          final String value = readColumnValue(cursor, i);
          columns.put(name, value);
          columnNames.add(name);
        }

        // Rows are listed by column name in alphabetical order, not in the cursor's column order.
        Collections.sort(columnNames);
      } else {
        columns.put("Cursor", "invalid state");
        columnNames.add("Cursor");
      }

      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return columnNames.size();
    }

    public String getColumnName(int position) {
      return columnNames.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The id is the hash of the column name, which makes it independent of the row's position in
      // the sorted list.
      return getColumnName(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.item_download_details, parent, false);
      }

      final String columnName = getColumnName(position);
      final String columnValue = columns.get(columnName);

      final String formattedValue = formatValue(columnName, columnValue);
      // When a readable form exists, it is appended in parentheses. For example, "2048" becomes
      // "2048 (2.00kb)"; otherwise the raw value is shown alone.
      final String valueText = formattedValue != null ? columnValue + " (" + formattedValue + ")" :
          columnValue;

      final TextView nameTextView = (TextView) convertView.findViewById(R.id.key);
      final TextView valueTextView = (TextView) convertView.findViewById(R.id.value);

      // Lets links inside the value text respond to taps.
      valueTextView.setMovementMethod(new LinkMovementMethod());

      nameTextView.setText(columnName);
      valueTextView.setText(valueText);

      // Values longer than 100 bytes in the platform's default encoding are drawn at 4pt instead
      // of 6pt so that long text fits the row.
      if (valueText != null && valueText.getBytes().length > 100) {
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 4);
      } else {
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
      }

      return convertView;
    }
  }
}
