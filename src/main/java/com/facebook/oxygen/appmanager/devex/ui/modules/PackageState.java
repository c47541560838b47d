/*
 * Holds what one package row needs: installed flag, split names, icon, module adapter, and a
 * mutable expanded flag that PackageAdapter and ExpandClickListener share. Both factory methods
 * give an empty split array and no adapter.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import android.graphics.drawable.Drawable;

public class PackageState {
  public final boolean installed;
  public final String[] splitNames;
  public final Drawable icon;
  public final ModuleAdapter adapter;
  public boolean expanded;

  public PackageState(
      final boolean installed,
      final String[] splitNames,
      final Drawable icon,
      final ModuleAdapter adapter) {
    this.installed = installed;
    this.splitNames = splitNames;
    this.icon = icon;
    this.adapter = adapter;
    // Every new state starts expanded, so module lists appear open after each reload.
    this.expanded = true;
  }

  public static PackageState empty() {
    return new PackageState(false, new String[0], null, null);
  }

  public static PackageState withIcon(final Drawable icon) {
    return new PackageState(true, new String[0], icon, null);
  }
}
