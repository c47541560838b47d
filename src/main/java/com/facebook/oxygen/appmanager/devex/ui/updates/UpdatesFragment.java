/*
 * On each resume, reads every UpdateInfo from the store on the background executor, formats each
 * one as a line, and publishes the new list in updates. A task on the UI executor then refreshes
 * the filter, but only if the fragment is still resumed. loadItems hands back whichever list was
 * published last.
 */
package com.facebook.oxygen.appmanager.devex.ui.updates;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FilterableListFragment;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Lists every stored update (package, id, flow and state), filtered by package name. The store is
 * read off the main thread on each resume, then the list is filtered again.
 */
public class UpdatesFragment extends FilterableListFragment<String> {
  private final Provider<UpdateInfoStore> updateStore =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_INFO_STORE, this);

  private final Provider<ExecutorService> backgroundExecutor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);
  private final Provider<Executor> uiExecutor =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, this);
  /**
   * Written by the background task and read by loadItems on another thread, hence volatile; it
   * stays empty until the first read has finished.
   */
  private volatile List<String> updates = new ArrayList<>();

  @Override
  public void onResume() {
    super.onResume();
    backgroundExecutor.get().execute(new Runnable() {
      @Override
      public void run() {
        List<String> items = new ArrayList<>();
        for (UpdateInfo update : updateStore.get().getAll()) {
          // A package "com.example" with update id 3 gives "com.example #3 " followed by its flow,
          // a colon and its state; %d needs an integral id.
          items.add(StringUtils.format("%s #%d %s: %s", update.getPackageName(),
              update.getUpdateId(), update.getFlow(), update.getState()));
        }
        // The whole list is swapped in, never changed in place, so a reader sees either the old
        // list or the new one.
        updates = items;
        uiExecutor.get().execute(new Runnable() {
          @Override
          public void run() {
            // A fragment paused in the meantime is not refreshed, but the new list stays stored
            // for the next load.
            if (isResumed()) {
              refreshFilter();
            }
          }
        });
      }
    });
  }

  @Override
  protected List<String> loadItems() {
    return updates;
  }

  @Override
  protected View createItemView(String item, View itemView, ViewGroup container) {
    if (itemView == null) {
      itemView = LayoutInflater.from(container.getContext())
          .inflate(android.R.layout.simple_list_item_1, container, false);
    }
    ((TextView) itemView).setText(item);
    return itemView;
  }

  @Override
  protected boolean matchesFilter(String item, String filter) {
    // Both sides are lowercased with Locale.US, so "FB" matches "com.fb.app" whatever the device
    // locale is.
    return item.toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US));
  }

  @Override
  protected String getHint() {
    return "Package name";
  }
}
