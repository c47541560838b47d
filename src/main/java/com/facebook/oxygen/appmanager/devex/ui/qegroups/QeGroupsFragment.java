/*
 * Lists every experiment name from the QuickExperimentProvider store, each labelled with the group
 * QeManager reports as effective, and filters the list by a case-sensitive substring of the name.
 * Tapping a row starts FragmentHostActivity hosting QeGroupListFragment, with the name under
 * "experiment_name_param".
 */
package com.facebook.oxygen.appmanager.devex.ui.qegroups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FilterableListFragment;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.common.qe.QeManager;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the experiments the device has a group in, with the group in effect. Tapping one opens
 * its groups in QeGroupListFragment.
 */
public class QeGroupsFragment extends FilterableListFragment<String> {
  private final Provider<QuickExperimentProvider> qeStore =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, this);
  private final Provider<QeManager> qeManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.QE_MANAGER_ID, this);

  @Override
  protected List<String> loadItems() {
    // Copies the names into a new list, so the shown list does not share the store's collection.
    return new ArrayList<>(qeStore.get().getExperimentNames());
  }

  @Override
  protected View createItemView(final String experimentName, View itemView, ViewGroup container) {
    // Reuses a recycled row when one is given; otherwise it inflates the platform one-line layout,
    // whose root is the TextView the cast below needs. An experiment with no effective group shows
    // as "name: null".
    if (itemView == null) {
      itemView = LayoutInflater.from(container.getContext())
          .inflate(android.R.layout.simple_list_item_1, container, false);
    }
    ((TextView) itemView).setText(
        experimentName + ": " + qeManager.get().getGroup(Authority.EFFECTIVE, experimentName));
    // A new listener is set on each bind and captures this row's name, so a recycled view opens
    // the experiment it now shows.
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(FragmentHostActivity.createIntent(requireContext(), QeGroupListFragment.class)
            .putExtra("experiment_name_param", experimentName));
      }
    });
    return itemView;
  }

  @Override
  protected boolean matchesFilter(String experimentName, String filter) {
    // Matching is case-sensitive: the filter "Qe" does not match "qe_test".
    return experimentName.contains(filter);
  }

  @Override
  protected String getHint() {
    return "Experiment name";
  }
}
