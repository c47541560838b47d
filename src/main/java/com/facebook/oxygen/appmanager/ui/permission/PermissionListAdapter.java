/*
 * Feeds an expandable list with requested permissions, grouped by permission group. setPermissions
 * resolves each id through the package manager, buckets the results by group name, sorts the named
 * groups and appends an ungrouped bucket last, then notifies the list. Group rows show a label and
 * a dimmed icon with an arrow whose level follows expansion; child rows show each permission's
 * label. The adapter owns its group list and replaces its contents on every setPermissions call.
 */
package com.facebook.oxygen.appmanager.ui.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PermissionListAdapter extends BaseExpandableListAdapter {

  /**
   * Pairs a group's info, null for the ungrouped bucket, with its permissions in the order they
   * were added.
   */
  static class PermissionGroup {
    final List<PermissionInfo> permissions;
    final PermissionGroupInfo group;

    PermissionGroup(PermissionGroupInfo group) {
      this.permissions = Lists.newArrayList();
      this.group = group;
    }
  }

  private static final Class<?> TAG = PermissionListAdapter.class;
  /**
   * Multiplies red, green and blue by 0.5 and keeps alpha, dimming each group icon.
   */
  private static final float[] GRAYSCALE_MATRIX = {
      0.5f, 0, 0, 0, 0,
      0, 0.5f, 0, 0, 0,
      0, 0, 0.5f, 0, 0,
      0, 0, 0, 1f, 0};
  /**
   * One filter instance is shared by all icons; each icon is mutated before the filter is applied.
   */
  private static final ColorMatrixColorFilter grayscaleFilter =
      new ColorMatrixColorFilter(GRAYSCALE_MATRIX);

  private final Provider<PackageManager> packageManagerProvider;
  private final List<PermissionGroup> groups;
  private InjectionContext localContext;

  public static final PermissionListAdapter create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new PermissionListAdapter(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PermissionListAdapter(InjectionContext injectionContext) {
    this.localContext = new InjectionContext(0, injectionContext);
    this.packageManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, localContext);
    this.groups = Lists.newArrayList();
  }

  private List<PermissionGroup> buildPermissionGroups(Collection<String> permissionIds) {
    // Keyed by group name so permissions of the same group share one entry and each group's info
    // is fetched once.
    Map<String, PermissionGroup> groups = Maps.newHashMap();
    // Collects permissions that name no group.
    PermissionGroup noGroup = new PermissionGroup(null);

    // Push permissions based on their group info
    for (String permId : permissionIds) {
      try {
        final PermissionInfo info = packageManagerProvider.get().getPermissionInfo(permId, 0);
        final String groupName = info.group;
        // Ungrouped permissions are kept only when their protection level is exactly normal or
        // dangerous; any other level is dropped.
        if (groupName == null) {
          if (info.protectionLevel == PermissionInfo.PROTECTION_NORMAL ||
              info.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
            noGroup.permissions.add(info);
          }
          continue;
        }

        PermissionGroup group = groups.get(groupName);
        if (group == null) {
          // If the group lookup fails, the catch below skips this permission and no group entry is
          // created.
          PermissionGroupInfo grpInfo = packageManagerProvider.get().getPermissionGroupInfo(groupName, 0);
          group = new PermissionGroup(grpInfo);
          groups.put(groupName, group);
        }
        group.permissions.add(info);
      } catch (PackageManager.NameNotFoundException e) {
        // Unknown ids are skipped with a warning, and the remaining ids are still processed.
        DebugLogger.warn(TAG, "Failed to get permission info: %s", permId);
      }
    }

    final List<PermissionGroup> result = Lists.newArrayList();
    // HashMap order is arbitrary, so the named groups are sorted next.
    for (PermissionGroup grp : groups.values())
      result.add(grp);

    // Sort groups by name. noGroup should be at the end so it shows up at the bottom.
    Collections.sort(result, new PermissionGroupComparator(this));
    // Appended after sorting so the ungrouped bucket stays last, and only when it holds at least
    // one permission.
    if (!noGroup.permissions.isEmpty())
      result.add(noGroup);

    return result;
  }

  public void setPermissions(Collection<String> permissionIds) {
    // Clears first, so null input leaves an empty list; the list is notified in every case.
    this.groups.clear();
    if (permissionIds != null)
      groups.addAll(buildPermissionGroups(permissionIds));
    this.notifyDataSetChanged();
  }

  @Override
  public int getGroupCount() {
    return this.groups.size();
  }

  @Override
  public int getChildrenCount(int groupIdx) {
    // The index must be in range for the current groups or the list access throws.
    return this.groups.get(groupIdx).permissions.size();
  }

  public PermissionGroup getGroupInfo(int groupIdx) {
    return this.groups.get(groupIdx);
  }

  public PermissionInfo getPermission(int groupIdx, int childIdx) {
    return this.groups.get(groupIdx).permissions.get(childIdx);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return getPermission(groupPosition, childPosition);
  }

  @Override
  public Object getGroup(int groupPosition) {
    return getGroupInfo(groupPosition);
  }

  @Override
  public long getGroupId(int groupIdx) {
    // Ids are plain positions, which is why hasStableIds reports false: they change whenever
    // setPermissions rebuilds the groups.
    return groupIdx;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int groupIdx, boolean isExpanded, View convertView, ViewGroup parent) {
    final Context context = parent.getContext();
    // Recycled rows are reused; the layout is inflated only when none is supplied.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.permission_item, parent, false);
    }

    final TextView textView = (TextView) convertView.findViewById(R.id.permission_group_label);
    final ImageView iconView = (ImageView) convertView.findViewById(R.id.permission_group_icon);
    PermissionGroup grp = getGroupInfo(groupIdx);

    final CharSequence title;
    Drawable icon;
    // Real groups take their label and icon from the package manager, while the ungrouped bucket
    // uses the app's own string and drawable.
    if (grp.group != null) {
      CharSequence label;
      if (grp.group.labelRes != 0)
        label = grp.group.loadLabel(packageManagerProvider.get());
      else
        label = grp.group.loadLabel(packageManagerProvider.get());
      title = label;
      icon = grp.group.loadIcon(packageManagerProvider.get());
    } else {
      title = context.getString(R.string.unowned_permission_group);
      //noinspection deprecation
      icon = context.getResources().getDrawable(R.drawable.unowned_permission_group);
    }
    if (icon != null) {
      // Mutating first keeps the color filter from affecting other users of the same drawable.
      icon.mutate();
      icon.setColorFilter(grayscaleFilter);
    }

    setArrowLevel(textView, isExpanded);

    textView.setText(title);
    iconView.setImageDrawable(icon);
    return convertView;
  }

  private void setArrowLevel(TextView textView, boolean isExpanded) {
    // Relative compound drawables come back as start, top, end and bottom, so index 2 is the end
    // arrow, which the layout must provide; expanded sets its level to 1, collapsed to 0.
    Drawable[] drawables = textView.getCompoundDrawablesRelative();
    drawables[2].setLevel(isExpanded ? 1 : 0);
    // Reapplies the four drawables so the changed level is shown on the label.
    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
        drawables[0],
        drawables[1],
        drawables[2],
        drawables[3]);
  }

  @Override
  public View getChildView(
      int groupIdx, int childIdx, boolean isLastChild, View convertView, ViewGroup parent) {
    final Context context = parent.getContext();
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.permission_sub_item, parent, false);
    }

    final TextView textView = (TextView) convertView.findViewById(R.id.permission_label);
    PermissionInfo info = getPermission(groupIdx, childIdx);
    // The label is loaded from the permission info through the package manager.
    textView.setText(info.loadLabel(this.packageManagerProvider.get()));
    return textView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // Permission rows are display-only and never selectable.
    return false;
  }
}
