/*
 * Lists each injected battery-bound and connectivity-bound periodic task as a row with its name, a
 * type label and a run button. onCreate fetches both task sets from the InjectorRegistry.
 * loadItems wraps each task in a PeriodicWorkItem tagged with a type string. createItemView binds
 * a WorkItemClickListener that calls back into runWork, which picks BatteryWorkRunnable or
 * ConnectivityWorkRunnable by that string and hands it to the background executor, so the task
 * runs there rather than in the click handler.
 */
package com.facebook.oxygen.appmanager.devex.ui.periodicwork;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkConnectivityTask;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list fragment which displays the list of periodic work tasks. For each item, it displays a
 * button which runs the work on a background executor.
 */
public class PeriodicWorkListFragment
    extends com.facebook.oxygen.appmanager.devex.ui.common.FilterableListFragment<
  com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment.PeriodicWorkItem> {

  /**
   * Ordering compares names with String.compareTo, so it is case-sensitive, and a null name would
   * throw.
   */
  protected static class PeriodicWorkItem<T>  implements Comparable {

    @Override
    public int compareTo(Object o) {
      return compareByName((com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment.PeriodicWorkItem) o);
    }

    /**
     * Holds "BatteryBound" or "ConnectivityBound" as set by loadItems; runWork switches on this
     * exact string to decide which runnable, and so which cast, applies to work.
     */
    String type;
    String name;
    T work;

    public PeriodicWorkItem(String type, String name, T work) {
      this.type = type;
      this.name = name;
      this.work = work;
    }

    public int compareByName(
        com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment.PeriodicWorkItem that) {
      return this.name.compareTo(that.name);
    }
  }

  private Set<PeriodicWorkTask> batteryBoundWork;

  private Set<PeriodicWorkConnectivityTask> connectivityBoundWork;

  private final Provider<ListeningExecutorService> executor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR,
    this);

  public PeriodicWorkListFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // loadItems iterates these sets with no null check, so it relies on onCreate having run first.
    batteryBoundWork =
        (Set) InjectorRegistry.getSet(BindingIds.BindingKeys.periodicWorkTasks, getContext());
    connectivityBoundWork =
        (Set) InjectorRegistry.getSet(BindingIds.BindingKeys.periodicWorkConnectivityTasks, getContext());
  }

  /**
   * Battery-bound tasks are added before connectivity-bound ones; within each set the order is
   * whatever the injected Set iterates in.
   */
  @Override
  protected List<com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment.PeriodicWorkItem>
  loadItems() {
    List<com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment.PeriodicWorkItem> items =
        new ArrayList<>();
    for (PeriodicWorkTask task : batteryBoundWork) {
      items.add(new PeriodicWorkItem<>("BatteryBound", task.getName(),
          task));
    }
    for (PeriodicWorkConnectivityTask task : connectivityBoundWork) {
      items.add(new PeriodicWorkItem<>("ConnectivityBound", task.getName(),
          task));
    }
    return items;
  }

  @Override
  protected View createItemView(
      com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment.PeriodicWorkItem item,
      View convertView, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    // Inflates only when no recycled row is offered; a recycled row keeps its views and is rebound
    // below.
    if (convertView == null) {
      convertView = inflater.inflate(ResourceIds.LayoutRes.periodic_work_item, parent, false);
    }

    TextView nameView =
        (TextView) convertView.findViewById(ResourceIds.IdRes.periodic_work_item_name);
    TextView typeView =
        (TextView) convertView.findViewById(ResourceIds.IdRes.periodic_work_item_type);
    Button runButton =
        (Button) convertView.findViewById(ResourceIds.IdRes.periodic_work_item_run_button);

    nameView.setText(item.name);
    typeView.setText(item.type);
    // A new listener is set on each bind, replacing the one for the row's previous item, so a
    // recycled button runs the item it now shows.
    runButton.setOnClickListener(new WorkItemClickListener(this, item));

    return convertView;
  }

  /**
   * Called from WorkItemClickListener on the click; it only hands the runnable to the executor and
   * returns.
   */
  void runWork(
      com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment.PeriodicWorkItem item) {
    switch (item.type) {
      case "BatteryBound":
        executor.get().execute(
            new BatteryWorkRunnable(this, item));
        break;
      case "ConnectivityBound":
        executor.get().execute(new ConnectivityWorkRunnable(this, item));
        break;
      // Any other type is only logged, and no work runs.
      default:
        DebugLogger.debug("PeriodicWorkListFragment", "Unsupported periodic work type: %s", item.type);
        break;
    }
  }

  /**
   * Case-insensitive substring match on the name alone; an empty filter matches every item because
   * every string contains the empty string.
   */
  @Override
  protected boolean matchesFilter(PeriodicWorkItem item, String filter) {
    return item.name.toLowerCase().contains(filter.toLowerCase());
  }

  @Override
  protected String getHint() {
    return "Filter periodic work by class name";
  }
}
