/*
 * Lists the package names of PreloadedAppManager's preloaded apps and filters them by a
 * case-sensitive substring. Tapping a row starts the stub install activity inside this app, with
 * the package under "package_name".
 */
package com.facebook.oxygen.appmanager.devex.ui.stubinstall;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FilterableListFragment;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the preloaded apps; tapping one opens the stub install flow for it, as its stub would.
 */
public class StubInstallFlowFragment extends FilterableListFragment<String> {
  /**
   * The activity is named as a class string and set with this app's context, so it must be a
   * component of this app's own package.
   */
  static final String STUB_INSTALL_ACTIVITY =
      "com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity";

  private final Provider<PreloadedAppManager> preloadedApps =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this);

  @Override
  protected List<String> loadItems() {
    // Only the map's keys are used, and their order follows the iteration order of its key set.
    return new ArrayList<>(preloadedApps.get().getPreloadedApps().keySet());
  }

  @Override
  protected View createItemView(final String packageName, View itemView, ViewGroup container) {
    if (itemView == null) {
      itemView = LayoutInflater.from(container.getContext())
          .inflate(android.R.layout.simple_list_item_1, container, false);
    }
    ((TextView) itemView).setText(packageName);
    // The listener is set again on each bind and captures this row's package, so a recycled view
    // starts the flow for the package it now shows.
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent()
            .setClassName(requireContext(), STUB_INSTALL_ACTIVITY)
            .putExtra("package_name", packageName));
      }
    });
    return itemView;
  }

  @Override
  protected boolean matchesFilter(String packageName, String filter) {
    return packageName.contains(filter);
  }

  @Override
  protected String getHint() {
    return "Package name";
  }
}
