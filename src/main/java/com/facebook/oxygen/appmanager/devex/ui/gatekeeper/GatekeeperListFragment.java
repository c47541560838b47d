/*
 * Debug screen that lists every gatekeeper name in the registry, sorted, and shows each one's
 * current, raw override, default and server state. Row buttons force a gatekeeper to yes, no or
 * unset, or clear its override. The fragment listens to the store between onResume and onPause,
 * and each change notification queues refreshList, which rebuilds the adapter's full list. Typing
 * in the filter field runs an Android Filter: its worker-side matching reads a snapshot of that
 * list, and its UI-side publish fills the visible list. Button clicks hand store writes to
 * background tasks instead of writing on the click thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperRegistry;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class GatekeeperListFragment extends InjectableFragment implements GatekeeperStore {

    /**
     * Row background used when isEnabled reports false: translucent red at alpha 50 of 255.
     */
    private static final int OVERRIDDEN_COLOR = Color.argb(50, 255, 0, 0);
    /**
     * Row background used when isEnabled reports true: translucent green at alpha 50 of 255.
     */
    private static final int DEFAULT_COLOR = Color.argb(50, 0, 255, 0);

    private TextView summaryView;
    private ListView listView;
    private EditText filterField;

    private GatekeeperAdapter adapter;
    /**
     * Its key set is the source of the full list, and each entry supplies the default value shown
     * in the row.
     */
    private final Provider<GatekeeperRegistry> gatekeeperDefaults =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.GATEKEEPER_REGISTRY);
    /**
     * Package-private so SetOverrideTask and ClearOverrideTask can reach the store through the
     * adapter's fragment reference.
     */
    final Provider<FeatureFlags> gatekeeperStore =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, this);

    /**
     * Resolved from the UI_EXECUTOR binding. Store change callbacks go through it before
     * refreshList touches the adapter and views.
     */
    private final Provider<ExecutorService> fetchExecutor =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, this);

    /**
     * Executor that performs override writes and clears, so button clicks only queue work.
     */
    private final Provider<ExecutorService> ioExecutor =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.EXECUTOR_SERVICE, this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView binds it to the list view, so one adapter serves every
        // view the fragment creates.
        adapter = new GatekeeperAdapter();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(
                ResourceIds.LayoutRes.fragment_gatekeeper_list, container, false);
        summaryView = (TextView) findView(root, ResourceIds.IdRes.summary);
        listView = (ListView) findView(root, ResourceIds.IdRes.list);
        listView.setAdapter(adapter);
        filterField = (EditText) findView(root, ResourceIds.IdRes.gk_list_filter);
        // Every text change re-runs the adapter filter with the current field text.
        filterField.addTextChangedListener(new SearchTextWatcher());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment listens only while resumed. The refresh right after picks up any change
        // made while it was paused.
        gatekeeperStore.get().addListener(this);
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so no change callbacks reach a paused fragment.
        gatekeeperStore.get().removeListener(this);
    }

    /**
     * Rebuilds the adapter from the registry's keys in natural String order, then re-applies the
     * typed filter. It reads filterField, so it needs onCreateView to have run first.
     */
    final void refreshList() {
        // Copies the key set into a list because Collections.sort needs a mutable List.
        final ArrayList<String> sortedNamesList = new ArrayList<>(gatekeeperDefaults.get().keySet());
        Collections.sort(sortedNamesList);
        adapter.setItems(sortedNamesList);
        // setItems already queued an unfiltered pass. Filtering again with the typed text, queued
        // second, makes the user's query decide what stays visible.
        adapter.getFilter().filter(filterField.getText());
    }

    /**
     * Ignores which keys changed and rebuilds the whole list. The work goes through fetchExecutor
     * rather than running inside the callback.
     */
    @Override
    public void onGatekeepersChanged(Set<String> updatedKeys) {
        fetchExecutor.get().execute(new RefreshListTask(this));
    }

    /**
     * Holds two lists: allItems, the full sorted name list guarded by its own monitor, and
     * visibleItems, the filter's latest published subset that counts and rows read from.
     */
    class GatekeeperAdapter extends BaseAdapter implements Filterable {

        /**
         * Explicit outer reference so tasks elsewhere in this package can reach the fragment's
         * store.
         */
        final GatekeeperListFragment fragment = GatekeeperListFragment.this;

        /**
         * Written by setItems and copied by the filter, both under synchronized(allItems), because
         * filtering runs on a worker thread.
         */
        private final List<String> allItems = new ArrayList<>();

        /**
         * Changed only in publishResults. getCount and itemAt index into it, so positions refer to
         * the filtered list.
         */
        private final List<String> visibleItems = new ArrayList<>();

        /**
         * Created on the first getFilter call and reused after that.
         */
        private Filter filter;

        private GatekeeperAdapter() {}

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return itemAt(position);
        }

        public String itemAt(int index) {
            return visibleItems.get(index);
        }

        @Override
        public long getItemId(int position) {
            // A name's ID changes whenever filtering shifts its position.
            return position;
        }

        /**
         * Replaces the full list, then starts an unfiltered pass. visibleItems changes only when
         * that pass publishes.
         */
        public void setItems(List<String> items) {
            synchronized (allItems) {
                allItems.clear();
                allItems.addAll(items);
            }
            getFilter().filter(null);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Reuses a recycled row when the list offers one; otherwise it inflates
            // item_gatekeeper without attaching it to the parent.
            View root = convertView != null
                    ? convertView
                    : inflater.inflate(ResourceIds.LayoutRes.item_gatekeeper, parent, false);
            TextView nameView = (TextView) root.findViewById(ResourceIds.IdRes.gk_name);
            TextView stateView = (TextView) root.findViewById(ResourceIds.IdRes.gk_state);
            Button yesButton = (Button) root.findViewById(ResourceIds.IdRes.override_yes);
            Button noButton = (Button) root.findViewById(ResourceIds.IdRes.override_no);
            Button unsetButton = (Button) root.findViewById(ResourceIds.IdRes.override_unset);
            Button clearButton = (Button) root.findViewById(ResourceIds.IdRes.override_clear);
            final String key = itemAt(position);
            nameView.setText(key);
            // The background reflects the effective value, green when enabled and red when not,
            // whether or not an override is set.
            if (gatekeeperStore.get().isEnabled(key)) {
                root.setBackgroundColor(DEFAULT_COLOR);
            } else {
                root.setBackgroundColor(OVERRIDDEN_COLOR);
            }
            // The state text has four parts: a Current line tagged (overridden) when an override
            // exists, the raw override state, the registry default, and the server state as
            // Original, which appears only when overridden.
            StringBuilder sb = new StringBuilder();
            sb.append("Current: ").append(gatekeeperStore.get().isEnabled(key));
            if (gatekeeperStore.get().hasOverride(key)) {
                sb.append(" (overridden)");
            }
            sb.append("\nRaw: ").append(gatekeeperStore.get().getOverrideState(key));
            sb.append("\nDefaults to: ")
                    .append(gatekeeperDefaults.get().get(key).defaultValue);
            if (gatekeeperStore.get().hasOverride(key)) {
                sb.append("\nOriginal: ").append(gatekeeperStore.get().getServerState(key));
            }
            stateView.setText(sb);
            // Listeners are replaced on every bind, so a recycled row's buttons act on the name
            // now shown and not the one the row was first built for.
            yesButton.setOnClickListener(new YesOverrideClickListener(this, key));
            noButton.setOnClickListener(new NoOverrideClickListener(this, key));
            unsetButton.setOnClickListener(new UnsetOverrideClickListener(this, key));
            clearButton.setOnClickListener(new ClearOverrideClickListener(this, key));
            return root;
        }

        /**
         * Queues the store write on ioExecutor. Nothing is redrawn here; the list changes only
         * through refreshList.
         */
        final void setOverride(final String key, final TriState value) {
            ioExecutor.get().execute(
                    new SetOverrideTask(this, key, value));
        }

        /**
         * Same hand-off as setOverride, but it removes the override instead of setting one.
         */
        void clearOverride(final String key) {
            ioExecutor.get().execute(
                    new ClearOverrideTask(this, key));
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new GatekeeperFilter();
            }
            return filter;
        }

        /**
         * Case-sensitive substring filter: the trimmed query must appear in a name after any
         * leading appmanager_ is removed.
         */
        private class GatekeeperFilter extends Filter {

            /**
             * Removed before matching, so a query cannot match on this prefix alone; for example,
             * "appmanager" does not select appmanager_foo.
             */
            private final String prefix = "appmanager_";

            @Override
            protected FilterResults performFiltering(final CharSequence query) {
                FilterResults results = new FilterResults();
                // A blank or whitespace-only query, including the null sent by setItems, selects
                // every item.
                if (query == null || query.toString().trim().isEmpty()) {
                    results.values = allItems;
                    results.count = allItems.size();
                } else {
                    // Example: the query "  net " becomes "net", so appmanager_network_x matches
                    // through its remainder network_x.
                    final String needle = query.toString().trim();
                    final List<String> filteredList = new ArrayList<>();
                    final List<String> snapshot;
                    // Copies under the lock so the matching loop runs without holding it while
                    // setItems may replace the list.
                    synchronized (allItems) {
                        snapshot = new ArrayList<>(allItems);
                    }
                    for (String item: snapshot) {
                        // Match against the name without the app prefix.
                        final String itemWithoutPrefix = item.startsWith(prefix)
                                ? item.substring(prefix.length())
                                : item;
                        if (itemWithoutPrefix.contains(needle)) {
                            filteredList.add(item);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(final CharSequence query, final FilterResults results) {
                // Runs on the UI thread. The summary shows the match count, for example "[12]".
                final int matches = results.count;
                summaryView.setText(StringUtils.format("[%d]", matches));
                visibleItems.clear();
                // With no matches, the list is reported invalidated rather than changed, after
                // visibleItems has been emptied.
                if (matches == 0) {
                    notifyDataSetInvalidated();
                } else {
                    //noinspection unchecked
                    visibleItems.addAll((List<? extends String>) results.values);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only onTextChanged acts. The other two callbacks are required by TextWatcher and left empty.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(
                final CharSequence s,
                final int start,
                final int count,
                final int after) {
        }

        @Override
        public void onTextChanged(
                final CharSequence query,
                final int start,
                final int before,
                final int count) {
            adapter.getFilter().filter(query);
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    }
}
