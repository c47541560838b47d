/*
 * Shows the installed packages that have a live process, each with its importance label, and
 * reloads the list on resume, on a click on the refresh view and whenever either checkbox toggles.
 * A reload reads both checkboxes on the calling thread and submits a ProcessListLoader to the
 * background executor. The loader's result goes through FluentCallbacks to ProcessListCallback,
 * which writes the summary text and replaces the adapter's items. The helper classes use the
 * package-private fields directly. A reload needs the views from onCreateView, because it reads
 * the checkbox states.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installer.ProcessImportanceResolver;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.R;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.List;

/**
 * Lists installed packages that have live processes, together with their importance.
 */
public class ActiveProcessListFragment extends InjectableFragment {
    /**
     * Package-private, as are packageManager and installer, because ProcessListLoader reads them
     * on the background thread. Each provider resolves its binding on the first get().
     */
    final Provider<ActivityManager> activityManager =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.ACTIVITY_MANAGER, this);
    final Provider<PackageManager> packageManager =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this);
    /**
     * Turns a numeric importance into the label that getView shows.
     */
    private final Provider<ProcessImportance> importanceMapper =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.PROCESS_IMPORTANCE_ID, this);
    /**
     * Gives each package its importance, either by package name or from the running-process list.
     */
    final Provider<ProcessImportanceResolver> installer =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.PROCESS_IMPORTANCE_RESOLVER, this);
    /**
     * Runs ProcessListLoader off the calling thread.
     */
    private final Provider<ListeningExecutorService> listeningExecutor =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
    /**
     * Builds the owned query whose result reaches ProcessListCallback.
     */
    private final Provider<FluentCallbacks> callbackDispatcher =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);
    /**
     * The adapter and summaryView are package-private because ProcessListCallback writes to them.
     */
    ActiveProcessListFragment.ProcessListAdapter adapter;
    TextView summaryView;
    private TextView refreshView;
    private CheckBox showAllCheckBox;
    private CheckBox useInstallerCheckBox;
    private ListView processList;

    /**
     * Keeps only the entries of {@code processes} whose package name starts with one of the own
     * package prefixes.
     */
    static List<ActiveProcessListFragment.ProcessEntry> filterOwnApps(
            List<ActiveProcessListFragment.ProcessEntry> processes) {
        // Returns a new list in input order and leaves the input unchanged. An empty input gives
        // an empty result. The match is a plain prefix test, so any name that begins with one of
        // the three prefixes is kept.
        List<ActiveProcessListFragment.ProcessEntry> result = Lists.newArrayList();
        for (ActiveProcessListFragment.ProcessEntry process : processes) {
            if (process.packageName.startsWith("com.facebook") ||
                    process.packageName.startsWith("com.instagram") ||
                    process.packageName.startsWith("com.oculus")) {
                result.add(process);
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance, so a recreated view is attached to
        // the same adapter and keeps its items.
        adapter = new ActiveProcessListFragment.ProcessListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root =
                inflater.inflate(R.layout.fragment_active_process_list, container, false);

        // The layout must contain all five ids, because each result is cast and used without a
        // null check.
        summaryView = (TextView) findView(root, R.id.summary);
        refreshView = (TextView) findView(root, R.id.refresh);
        showAllCheckBox = (CheckBox) findView(root, R.id.show_all);
        useInstallerCheckBox = (CheckBox) findView(root, R.id.use_installer);
        processList = (ListView) findView(root, R.id.processes);

        processList.setAdapter(adapter);

        // All three controls lead to the same full reload, and the checkbox values are read only
        // when the reload runs.
        refreshView.setOnClickListener(new RefreshClickListener(this));
        showAllCheckBox.setOnCheckedChangeListener(
                new ShowAllCheckListener(this));
        useInstallerCheckBox.setOnCheckedChangeListener(
                new UseInstallerCheckListener(this));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs after onCreateView, so the checkboxes read by loadProcessesAsync already
        // exist.
        refreshProcesses();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Kick of a reload process.
     */
    void refreshProcesses() {
        ProcessListCallback callback = new ProcessListCallback(this);

        // The loader future is wrapped as a query named after the API it calls and owned by this
        // fragment. ProcessListCallback receives either the list or the failure.
        callbackDispatcher.get()
                .createBuilder(loadProcessesAsync())
                .withName("getRunningAppProcesses")
                .withOwner(this)
                .build()
                .asQuery()
                .addCallback(callback);
    }

    /**
     * Loads a list of processes using the (optional) installer
     */
    private ListenableFuture<List<ActiveProcessListFragment.ProcessEntry>> loadProcessesAsync() {
        // The flags are copied here as plain values, so the background loader never touches the
        // views. An unchecked "show all" box means that only the prefixed packages are kept.
        boolean useInstaller = useInstallerCheckBox.isChecked();
        boolean ownAppsOnly = !showAllCheckBox.isChecked();

        return listeningExecutor.get().submit(new ProcessListLoader(this, useInstaller, ownAppsOnly));
    }

    /**
     * Simple holder class for process information.
     */
    static class ProcessEntry implements Comparable {
        /**
         * The packageName value is the key for sorting and filtering. The packageInfo value
         * supplies the icon. The importance value is the number from the installer.
         */
        public final String packageName;
        public final PackageInfo packageInfo;
        public final int importance;

        ProcessEntry(String packageName, PackageInfo packageInfo, int importance) {
            this.packageName = packageName;
            this.packageInfo = packageInfo;
            this.importance = importance;
        }

        /**
         * This is a raw Comparable, so the argument is cast, and a non-ProcessEntry throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            // Sort by package name.
            return compareByName((ActiveProcessListFragment.ProcessEntry) o);
        }

        public int compareByName(ActiveProcessListFragment.ProcessEntry o) {
            // String.compareTo is case-sensitive, so "Z..." sorts before "a...".
            return packageName.compareTo(o.packageName);
        }
    }

    /**
     * List adapter for process list.
     */
    class ProcessListAdapter extends BaseAdapter {
        /**
         * The adapter keeps its own list, so it never holds on to the caller's list, which may be
         * immutable.
         */
        private final List<ActiveProcessListFragment.ProcessEntry> items = Lists.newArrayList();

        private ProcessListAdapter() {
        }

        @Override
        public Object getItem(int position) {
            return getProcess(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are stable only until the next setItems.
            return position;
        }

        public void setItems(List<ActiveProcessListFragment.ProcessEntry> items) {
            // The list is cleared before the copy, so each load replaces the rows instead of
            // adding to them. The notify call then redraws the ListView.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ActiveProcessListFragment.ProcessEntry getProcess(int index) {
            return items.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A recycled row view is reused, and only its contents are rewritten below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_process_list, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView info = (TextView) convertView.findViewById(R.id.info);

            // Set the contents for the items.
            ActiveProcessListFragment.ProcessEntry process = getProcess(position);
            icon.setImageDrawable(loadAppIcon(process.packageInfo));
            // For example, it gives "packageName=x\nimportance=foreground (100)\n" when the
            // importance matches a named threshold exactly.
            info.setText("packageName=" + process.packageName + "\nimportance=" +
                    importanceMapper.get().describeImportance(process.importance) + "\n");

            return convertView;
        }

        private Drawable loadAppIcon(PackageInfo packageInfo) {
            // The icon is loaded from the package's applicationInfo on each getView call, with no
            // caching.
            return packageInfo.applicationInfo.loadIcon(packageManager.get());
        }
    }
}
