/*
 * Shows the groups of one experiment, named by the "experiment_name_param" argument, and lets the
 * user force the device into one of them. On every resume it submits FetchGroupsCallable to the
 * injected background executor. The resulting future goes through the FluentCallbacks chain with
 * its onUiThread and cancelOnDestroy options, and the outcome reaches QeGroupsFetchCallback. That
 * callback fills GroupAdapter or shows an explanation. The adapter marks each row against
 * QeManager's assigned, override and effective groups, and a row click applies an override through
 * GroupClickListener. The package-private fields are state that these helper classes read
 * directly.
 */
package com.facebook.oxygen.appmanager.devex.ui.qegroups;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ResourceIds;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.dogfooder.DogfooderCredentials;
import com.facebook.oxygen.common.callback.FluentCallbacks;
import com.facebook.oxygen.common.qe.QeManager;
import com.facebook.oxygen.common.fragment.InjectableFragment;
import com.facebook.qe.api.manager.Authority;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QeGroupListFragment extends InjectableFragment {
  static final Class<?> TAG = QeGroupListFragment.class;
  ListView listView;
  TextView infoText;
  ProgressBar progressBar;
  GroupAdapter adapter;
  String experimentName;
  final Provider<QeManager> qeManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.QE_MANAGER_ID, this);
  final Provider<QeGroupRepository> groupRepository =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.QE_GROUP_REPOSITORY_ID, this);
  private final Provider<FluentCallbacks> callbackManager =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FLUENT_CALLBACKS_ID, this);
  final Provider<String> deviceId =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_ID, this);
  final Provider<DogfooderCredentials> deviceInfo =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.DOGFOODER_CREDENTIALS_ID, this);
  private final Provider<ListeningExecutorService> listeningExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, this);

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // The adapter is created once per fragment instance, before onCreateView attaches it. Rows
    // therefore survive view recreation until the next fetch replaces them.
    this.adapter = new GroupAdapter();
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    View view =
        layoutInflater.inflate(ResourceIds.LayoutRes.fragment_qe_group_list, viewGroup, false);
    // The fragment must be created with arguments, otherwise getArguments() returns null here.
    // Because onCreateView runs before onResume, the name is set before any fetch reads it.
    this.experimentName = getArguments().getString("experiment_name_param");
    this.listView = (ListView) findView(view, ResourceIds.IdRes.list);
    this.infoText = (TextView) findView(view, ResourceIds.IdRes.info);
    this.progressBar = (ProgressBar) findView(view, ResourceIds.IdRes.progress_bar);
    this.listView.setAdapter(this.adapter);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refetches on every resume, so returning to this screen shows the current groups and the
    // current server and override markers.
    fetchQeGroups();
  }

  private void fetchQeGroups() {
    this.callbackManager.get()
        .forFuture(createFetchFuture())
        .withName("fetch_qes")
        .withOwner(this)
        .onUiThread()
        .cancelOnDestroy()
        .addCallback(new QeGroupsFetchCallback(this));
  }

  private ListenableFuture<List<QeGroup>> createFetchFuture() {
    // Runs the repository lookup off the UI thread. The callable reads experimentName and
    // groupRepository from this fragment when it executes.
    return this.listeningExecutor.get().submit(new FetchGroupsCallable(this));
  }

  /**
   * Keeps its own list of groups, which setGroups replaces wholesale. Item ids are just positions,
   * so an id refers to whatever group sits at that index after a refresh.
   */
  class GroupAdapter extends BaseAdapter {
    private final List<QeGroup> groups = new ArrayList<>();
    final QeGroupListFragment fragment;

    @Override
    public Object getItem(int i) {
      return getGroup(i);
    }

    private GroupAdapter() {
      this.fragment = QeGroupListFragment.this;
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list do not change what
     * is shown until the next call.
     */
    public void setGroups(List<QeGroup> list) {
      this.groups.clear();
      this.groups.addAll(list);
      notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public int getCount() {
      return this.groups.size();
    }

    public QeGroup getGroup(int i) {
      return this.groups.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      View itemView = view;
      LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
      if (itemView == null) {
        itemView = inflater.inflate(ResourceIds.LayoutRes.item_qe_group, viewGroup, false);
      }
      TextView nameView = (TextView) itemView.findViewById(ResourceIds.IdRes.group_name);
      TextView paramsView = (TextView) itemView.findViewById(ResourceIds.IdRes.group_params);
      QeGroup group = getGroup(i);
      itemView.setTag(group.name);
      // sb builds the displayed name with an optional marker, while paramsText collects the
      // parameter lines.
      StringBuilder sb = new StringBuilder(group.name);
      StringBuilder paramsText = new StringBuilder();
      // The server marker wins: a group that is both assigned and overridden gets only " (server
      // group)". These lookups go to QeManager each time a row is bound.
      if (group.name.equals(this.fragment.qeManager.get()
              .getGroup(Authority.ASSIGNED, this.fragment.experimentName))) {
        sb.append(" (server group)");
      } else if (group.name.equals(this.fragment.qeManager.get()
              .getGroup(Authority.OVERRIDE, this.fragment.experimentName))) {
        sb.append(" (client override)");
      }
      nameView.setText(sb.toString());
      // The effective group gets a translucent green background (alpha 50 of 255). Every other row
      // is reset to transparent, so a recycled row never keeps an old highlight.
      if (group.name.equals(this.fragment.qeManager.get()
              .getGroup(Authority.EFFECTIVE, this.fragment.experimentName))) {
        itemView.setBackgroundColor(Color.argb(50, 0, 255, 0));
      } else {
        itemView.setBackgroundColor(Color.TRANSPARENT);
      }
      // Parameters are listed sorted by key, one "key = value" per line. For example, {b=2, a=1}
      // becomes "a = 1\nb = 2\n".
      List<String> keys = new ArrayList<>(group.params.keySet());
      Collections.sort(keys);
      for (String key : keys) {
        paramsText.append(key);
        paramsText.append(" = ");
        paramsText.append(group.params.get(key));
        paramsText.append("\n");
      }
      paramsView.setText(paramsText.toString());
      // A new listener is attached on each bind, so a recycled row always applies the group it
      // currently shows.
      itemView.setOnClickListener(new GroupClickListener(this, group));
      return itemView;
    }
  }
}
