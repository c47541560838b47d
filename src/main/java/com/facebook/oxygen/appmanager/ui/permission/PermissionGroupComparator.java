/*
 * Orders permission groups by group name; a null entry or one with null group info sorts before
 * the other, with the first argument checked first.
 */
package com.facebook.oxygen.appmanager.ui.permission;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

class PermissionGroupComparator implements Comparator<PermissionListAdapter.PermissionGroup> {

  final PermissionListAdapter adapter;

  PermissionGroupComparator(PermissionListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public int compare(
      PermissionListAdapter.PermissionGroup o1, PermissionListAdapter.PermissionGroup o2) {
    if (o1 == null || o1.group == null)
      return -1;
    if (o2 == null || o2.group == null)
      return 1;
    return ComparisonChain.start().compare(o1.group.name, o2.group.name).result();
  }
}
