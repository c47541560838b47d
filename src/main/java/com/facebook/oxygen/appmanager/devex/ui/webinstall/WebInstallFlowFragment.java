/*
 * Lists the preloaded apps' package names and, on tap, starts one of this app's web install
 * activities for that package, passing it under WebInstallContract.packageNameKey. getFlowActivity
 * picks the activity from the fragment's "use_adapter" argument at the moment a row is tapped.
 */
package com.facebook.oxygen.appmanager.devex.ui.webinstall;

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
import com.facebook.oxygen.appmanager.webinstall.WebInstallContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the preloaded apps; tapping one opens the web install flow for it. The "use_adapter"
 * argument picks the flow: none for V1 (deep link), 2 for V2 (app link), 3 for V3.
 */
public class WebInstallFlowFragment extends FilterableListFragment<String> {
  private final Provider<PreloadedAppManager> preloadedApps =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.PRELOADED_APP_MANAGER, this);

  @Override
  protected List<String> loadItems() {
    return new ArrayList<>(preloadedApps.get().getPreloadedApps().keySet());
  }

  @Override
  protected View createItemView(final String packageName, View itemView, ViewGroup container) {
    if (itemView == null) {
      itemView = LayoutInflater.from(container.getContext())
          .inflate(android.R.layout.simple_list_item_1, container, false);
    }
    ((TextView) itemView).setText(packageName);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The activity is chosen at tap time, so the fragment's arguments bundle must be set by
        // then.
        startActivity(new Intent()
            .setClassName(requireContext(), getFlowActivity())
            .putExtra(WebInstallContract.packageNameKey, packageName));
      }
    });
    return itemView;
  }

  String getFlowActivity() {
    // A missing key reads as 1 and falls to the default case, as does any value other than 2 or 3,
    // such as 0 or 4, giving the deep link activity.
    switch (getArguments().getInt("use_adapter", 1)) {
      case 2:
        return WebInstallContract.appLinkActivity;
      case 3:
        return WebInstallContract.appLinkActivityV2;
      default:
        return WebInstallContract.deepLinkActivity;
    }
  }

  @Override
  protected boolean matchesFilter(String packageName, String filter) {
    // Matching is case-sensitive, unlike the case-insensitive filter in UpdatesFragment.
    return packageName.contains(filter);
  }

  @Override
  protected String getHint() {
    return "Package name";
  }
}
