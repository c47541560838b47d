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

/** Lists the stored updates: id, package, state, flow and policy. */
public class UpdatesFragment extends ListFragment {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    UpdateInfoStore store = (UpdateInfoStore)
        InjectorRegistry.getInstance(BindingIds.BindingKeys.UPDATE_INFO_STORE_ID, getContext());
    List<String> rows = new ArrayList<>();
    for (UpdateInfo update : store.getAll()) {
      rows.add(update.getUpdateId() + " " + update.getPackageName() + ": " + update.getState()
          + " (" + update.getFlow() + ", " + update.getPolicy() + ")");
    }
    setEmptyText("No updates.");
    setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
  }
}
