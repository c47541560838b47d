/*
 * Row click handler that builds an override request forcing the tapped group, with that group's
 * parameters, for the fragment's experiment. It applies the request through QeManager and then
 * finishes the host activity.
 */
package com.facebook.oxygen.appmanager.devex.ui.qegroups;

import android.view.View;

import com.facebook.crudolib.qe.network.QeOverrideRequest;

class GroupClickListener implements View.OnClickListener {
  final QeGroupListFragment.GroupAdapter adapter;
  final QeGroup group;

  GroupClickListener(QeGroupListFragment.GroupAdapter groupAdapter, QeGroup qeGroup) {
    this.adapter = groupAdapter;
    this.group = qeGroup;
  }

  @Override
  public void onClick(View view) {
    QeOverrideRequest request = new QeOverrideRequest();
    request.experimentName = this.adapter.fragment.experimentName;
    // The experiment info is looked up at click time and sent inside the request.
    request.experimentInfo = this.adapter.fragment.qeManager.get()
                 .getExperimentInfo(this.adapter.fragment.experimentName);
    request.groupName = this.group.name;
    request.isReset = false;
    request.isOverride = true;
    // The group's parameter map is passed by reference into the request, not copied.
    request.params = this.group.params;
    this.adapter.fragment.qeManager.get().applyOverride(request);
    this.adapter.fragment.getActivity().finish();
  }
}
