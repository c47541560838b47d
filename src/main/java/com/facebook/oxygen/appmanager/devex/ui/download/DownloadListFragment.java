/*
 * Shows every known download, sorted by id, with its ids, URI, status, reason, size and progress,
 * plus a remove-all button and per-row remove/cancel and details actions. Loading runs in two
 * hops: RefreshRunnable calls reloadDownloads on the background executor, which fetches and sorts
 * the list and then posts UpdateListRunnable to the UI executor to fill the adapter. While the
 * fragment is resumed, progress events from both the Android and the catalyst dispatchers trigger
 * a full reload. Removals also run on the background executor and reload the list afterwards.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.api.android.DownloadListener;
import com.facebook.oxygen.appmanager.download.api.android.DownloadProgressDispatcher;
import com.facebook.oxygen.appmanager.download.api.catalyst.CatalystDownloadProgressDispatcher;
import com.facebook.oxygen.appmanager.download.api.catalyst.ProgressListener;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.fragment.InjectableFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class DownloadListFragment extends InjectableFragment {

  /**
   * Package-private so that RemoveAllRunnable and RemoveDownloadRunnable can call it directly.
   */
  final Provider<FileDownloader> fileDownloader =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER);
  private final Provider<DownloadProgressDispatcher> androidDownloadApi =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ANDROID_PROGRESS_DISPATCHER);
  private final Provider<CatalystDownloadProgressDispatcher> catalystDownloadApi =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.CATALYST_PROGRESS_DISPATCHER);
  private final Provider<ActivityNavigator> activityStarter =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, this);
  private final Provider<ExecutorService> backgroundExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  private final Provider<ExecutorService> uiExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UI_EXECUTOR, this);

  private ListView listView;
  private Button removeAllButton;
  /**
   * summaryView and adapter are package-private because UpdateListRunnable writes to them from the
   * UI executor.
   */
  TextView summaryView;
  DownloadListAdapter adapter;
  private AndroidDownloadListener androidListener;
  private CatalystDownloadListener catalystListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_download_list, container, false);

    // New listener instances are created with each view, and onResume and onPause add and remove
    // them as a pair.
    androidListener = new AndroidDownloadListener();
    catalystListener = new CatalystDownloadListener();

    summaryView = (TextView) findView(view, R.id.summary);
    removeAllButton = (Button) findView(view, R.id.remove_all);
    listView = (ListView) findView(view, R.id.downloads);

    adapter = new DownloadListAdapter();

    listView.setAdapter(adapter);

    removeAllButton.setOnClickListener(new RemoveAllClickListener(this));

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getActivity().setTitle("Downloads");
  }

  @Override
  public void onResume() {
    super.onResume();

    // Listeners are only registered between onResume and onPause, so progress events cause no
    // reloads while the fragment is paused.
    androidDownloadApi.get().addListener(androidListener);
    catalystDownloadApi.get().addListener(catalystListener);

    loadDownloads();
  }

  @Override
  public void onPause() {
    androidDownloadApi.get().removeListener(androidListener);
    catalystDownloadApi.get().removeListener(catalystListener);

    super.onPause();
  }

  /**
   * Entry point for every refresh: it only queues work and returns at once.
   */
  void loadDownloads() {
    backgroundExecutor.get().execute(new RefreshRunnable(this));
  }

  /**
   * Runs on the background executor. When the fragment is detached or has no context, it does
   * nothing and the displayed list stays as it was.
   */
  final void reloadDownloads() {
    Context context = getContext();

    if (isAdded() && context != null) {
      List<DownloadInfo> allDownloads = fileDownloader.get().getAllDownloads();

      // Sorts the list returned by getAllDownloads in place before it is handed to the UI thread.
      Collections.sort(allDownloads, new DownloadIdComparator(this));

      updateList(allDownloads);
    }
  }

  private void updateList(List<DownloadInfo> allDownloads) {
    uiExecutor.get().execute(new UpdateListRunnable(this, allDownloads));
  }

  /**
   * Values below 1024 are shown in plain bytes, and so are negative values. Values below 1024 KiB
   * are shown in kb and the rest in mb, with two decimals. Examples: 500 gives "500b", 1536 gives
   * "1.50kb", and 1048576 gives "1.00mb". Locale.ENGLISH keeps the decimal point regardless of the
   * device locale.
   */
  @SuppressLint("StringFormatUse")
  public static String formatBytes(long bytes) {
    if (bytes < 1024) {
      return bytes + "b";
    } else if (bytes / 1024d < 1024) {
      return String.format(Locale.ENGLISH, "%.2fkb", bytes / 1024d);
    } else {
      return String.format(Locale.ENGLISH, "%.2fmb", bytes / 1024d / 1024d);
    }
  }

  void removeDownload(long downloadId) {
    backgroundExecutor.get().execute(new RemoveDownloadRunnable(this, downloadId));
  }

  final void removeAllDownloads() {
    backgroundExecutor.get().execute(new RemoveAllRunnable(this));
  }

  /**
   * Holds its own copy of the list, which setItems replaces. The fragment field lets the row click
   * listeners reach the fragment's actions.
   */
  class DownloadListAdapter extends BaseAdapter {

    private final List<DownloadInfo> items = new ArrayList<>();
    final DownloadListFragment fragment = DownloadListFragment.this;

    private DownloadListAdapter() {}

    @Override
    public Object getItem(int position) {
      return getItemAt(position);
    }

    public void setItems(List<DownloadInfo> allDownloads) {
      items.clear();

      items.addAll(allDownloads);

      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    public DownloadInfo getItemAt(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are list positions, so they change whenever the sorted list changes.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.item_download_list, parent, false);
      }

      TextView idText = (TextView) convertView.findViewById(R.id.id);
      TextView uriText = (TextView) convertView.findViewById(R.id.remoteuri);
      TextView statusText = (TextView) convertView.findViewById(R.id.status);
      TextView reasonText = (TextView) convertView.findViewById(R.id.reason);
      TextView sizeText = (TextView) convertView.findViewById(R.id.size);
      ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
      Button actionButton = (Button) convertView.findViewById(R.id.action);

      DownloadInfo downloadInfo = getItemAt(position);

      String api = downloadInfo.fromCatalyst ? "catalyst" :"android";

      // The raw id is displayed next to the public id and the API name.
      long legacyId = fileDownloader.get().getLegacyId(downloadInfo.downloadId);

      idText.setText("id = " + downloadInfo.downloadId + " (raw id=" + legacyId + ", api=" + api +
          ")");
      uriText.setText("remote uri: " + downloadInfo.remoteUri);
      statusText.setText("status = " + downloadInfo.status.name());
      reasonText.setText("reason = " + downloadInfo.reason.name());
      sizeText.setText(formatBytes(downloadInfo.currentSize) + " / " + formatBytes
          (downloadInfo.totalSize));
      // ProgressBar takes ints, so both sizes are cast from long.
      progressBar.setMax((int) downloadInfo.totalSize);
      progressBar.setProgress((int) downloadInfo.currentSize);

      // Finished downloads get "Remove" and all others get "Cancel". Both labels lead to the same
      // removeDownload call.
      if (downloadInfo.status == DownloadStatus.STATUS_FAILED ||
          downloadInfo.status == DownloadStatus.STATUS_SUCCESSFUL) {

        actionButton.setText("Remove");
      } else {
        actionButton.setText("Cancel");
      }

      // Fresh listeners are bound on every getView, so a recycled row always acts on the download
      // currently shown in it.
      actionButton.setOnClickListener(new RemoveButtonClickListener(this, downloadInfo));
      convertView.setOnClickListener(new RowClickListener(this, downloadInfo));

      return convertView;
    }
  }

  /**
   * The id is passed under the "EXTRA_DOWNLOAD_ID" key, which DownloadDetailsFragment reads back
   * in getDownloadId.
   */
  void openDetails(long downloadId) {
    Context context = getContext();
    Intent intent = FragmentHostActivity.createIntent(context,
        DownloadDetailsFragment.class);
    intent.putExtra("EXTRA_DOWNLOAD_ID", downloadId);

    activityStarter.get().startOwnActivity(context, intent);
  }

  /**
   * Ignores which download progressed and reloads the whole list.
   */
  private class CatalystDownloadListener implements ProgressListener {
    @Override
    public void onProgress(long downloadId) {
      loadDownloads();
    }
  }

  /**
   * Like the catalyst listener, it reloads the whole list on any Android progress event.
   */
  private class AndroidDownloadListener implements DownloadListener {
    @Override
    public void onProgress(long downloadId) {
      loadDownloads();
    }
  }
}
