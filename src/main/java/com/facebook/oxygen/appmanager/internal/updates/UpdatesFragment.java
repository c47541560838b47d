/*
 * Fills a plain list with one text row for each update in UpdateInfoStore. The store is read on
 * the background executor, and the adapter is set through the UI executor.
 */
package com.facebook.oxygen.appmanager.internal.updates;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Lists the stored updates: id, package, state, flow and policy. */
public class UpdatesFragment extends ListFragment {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    UpdateInfoStore store = (UpdateInfoStore)
        InjectorRegistry.getInstance(BindingIds.BindingKeys.UPDATE_INFO_STORE_ID, getContext());
    Executor uiExecutor = InjectorRegistry.getInstance(BindingIds.BindingKeys.UI_EXECUTOR, getContext());
    // Shown while the list has no adapter and when the store holds no updates.
    setEmptyText("No updates.");
    // The store is read off the main thread; the list is shown on it.
    ((ExecutorService) InjectorRegistry.getInstance(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, getContext()))
        .execute(() -> {
          List<String> rows = new ArrayList<>();
          for (UpdateInfo update : store.getAll()) {
            // A row is the id, a space, the package, a colon, then the state with flow and policy
            // in parentheses; for id 7 of package p: "7 p: S (F, P)".
            rows.add(update.getUpdateId() + " " + update.getPackageName() + ": " + update.getState()
                + " (" + update.getFlow() + ", " + update.getPolicy() + ")");
          }
          uiExecutor.execute(() -> {
            // The read can finish after the fragment has been detached; without this check,
            // requireContext would throw.
            if (isAdded()) {
              setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
            }
          });
        });
  }
}
