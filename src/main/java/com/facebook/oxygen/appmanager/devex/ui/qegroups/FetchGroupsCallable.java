/*
 * Background task that asks the owning fragment's group repository for the groups of the
 * fragment's current experiment name. The fragment submits it to its background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.qegroups;

import java.util.List;
import java.util.concurrent.Callable;

class FetchGroupsCallable implements Callable<List<QeGroup>> {
  final QeGroupListFragment owner;

  FetchGroupsCallable(QeGroupListFragment qeGroupListFragment) {
    this.owner = qeGroupListFragment;
  }

  @Override
  public List<QeGroup> call() {
    return fetchGroups();
  }

  public List<QeGroup> fetchGroups() {
    return this.owner.groupRepository.get().getGroups(this.owner.experimentName);
  }
}
