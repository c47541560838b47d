package com.facebook.oxygen.appmanager.devex.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays a list of items that can be filtered with a text box.
 */
public abstract class FilterableListFragment<T extends Comparable>
    extends InjectableFragment {

  FilterAdapter adapter;

  private TextView summaryView;
  private ListView listView;
  private EditText filterEditText;

  // region Fragment lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.adapter = new FilterAdapter();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.filterable_list_fragment, container, false);

    this.summaryView = (TextView) findView(root, R.id.filterable_list_summary);

    this.listView = (ListView) findView(root, R.id.filterable_list_view);
    this.listView.setAdapter(this.adapter);

    this.filterEditText = (EditText) findView(root, R.id.filterable_list_filter);
    this.filterEditText.setHint(this.getHint());
    this.filterEditText.addTextChangedListener(new FilterTextWatcher(this));

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads and re-sorts the full item list every time this runs, not just when the text
    // changes.
    this.refreshFilter();
  }

  // endregion

  // region Implementation details

  /**
   * Reconstructs internal item storage and displays the items matching the current filter
   */
  public void refreshFilter() {
    // Passes the current text, so a reload keeps the active filter.
    this.adapter.filterItems(this.filterEditText.getText());
  }

  /**
   * Creates a view for a given item
   */
  protected abstract View createItemView(
      final T item,
      View itemView,
      ViewGroup container);

  /**
   * Returns true if a given item matches the filter expression
   */
  protected abstract boolean matchesFilter(final T item, final String filter);

  /**
   * Returns a full set of items that needs to be filtered
   */
  protected abstract List<T> loadItems();

  /**
   * Returns a hint in the filter text box
   */
  protected abstract String getHint();

  /**
   * Filtering logic
   */
  private class ListFilter extends Filter {

    @Override
    protected FilterResults performFiltering(final CharSequence constraint) {
      FilterResults result = new FilterResults();

      /* Corner cases, no real filter is applied */
      if (constraint == null) {
        result.values = adapter.allItems;
        result.count = adapter.allItems.size();
        return result;
      }

      /* Normalize filtering expression */
      final String normalizedConstraint = constraint.toString().trim();
      if (normalizedConstraint.isEmpty()) {
        result.values = adapter.allItems;
        result.count = adapter.allItems.size();
        return result;
      }

      /* Finally, do some real filtering */
      List<T> filteredItems = new ArrayList<>();
      List<T> snapshot;
      synchronized (adapter.allItems) {
        snapshot = new ArrayList<>(adapter.allItems);
      }
      for (T item : snapshot) {
        if (matchesFilter(item, normalizedConstraint)) {
          filteredItems.add(item);
        }
      }
      result.values = filteredItems;
      result.count = filteredItems.size();
      return result;
    }

    @Override
    protected void publishResults(
        final CharSequence charSequence,
        final FilterResults filterResults) {
      /* Propagate filter results to the FilterAdapter, and redraw the list view */
      final int size = filterResults.count;
      // Shows the match count, for example "[3]".
      summaryView.setText(StringUtils.format("[%d]", size));
      adapter.visibleItems.clear();

      // With no matches the list is invalidated rather than just changed.
      if (size == 0) {
        adapter.notifyDataSetInvalidated();
      } else {
        adapter.visibleItems.addAll((List<T>) filterResults.values);
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Contains all business logic related to filtering and storing items
   */
  private class FilterAdapter extends BaseAdapter implements Filterable {

    private final List<T> allItems = new ArrayList<>();
    private final List<T> visibleItems = new ArrayList<>();

    private Filter filter;

    /**
     * Reloads from loadItems, sorts, then filters asynchronously. The immediate notify shows the
     * old visibleItems until publishResults runs.
     */
    protected void filterItems(final CharSequence charSequence) {
      List<T> loaded = loadItems();
      synchronized (allItems) {
        allItems.clear();
        allItems.addAll(loaded);
        Collections.sort(allItems);
      }
      getFilter().filter(charSequence);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return visibleItems.size();
    }

    @Override
    public long getItemId(final int position) {
      // Ids are positions, so they change whenever the filter changes.
      return position;
    }

    @Override
    public Object getItem(final int position) {
      return visibleItems.get(position);
    }

    @Override
    public View getView(
        final int position,
        final View convertView,
        final ViewGroup parent) {

      return createItemView((T) getItem(position), convertView, parent);
    }

    @Override
    public Filter getFilter() {
      // One shared Filter instance, so every request goes through the same Filter.
      if (filter == null) {
        filter = new ListFilter();
      }
      return filter;
    }
  }
}
