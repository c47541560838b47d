/*
 * Orders PackageItems for the adapter's sort. Items with a null label, and null items, come before
 * labelled ones; labelled items are compared with String.compareTo.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.adapter;

import java.util.Comparator;

/**
 * Orders package items by label, items without a label first.
 */
class PackageItemComparator implements Comparator<AppInfoListAdapter.PackageItem> {
  @Override
  public int compare(AppInfoListAdapter.PackageItem item1, AppInfoListAdapter.PackageItem item2) {
    return compareByLabel(item1, item2);
  }

  public int compareByLabel(AppInfoListAdapter.PackageItem item1, AppInfoListAdapter.PackageItem item2) {
    final String string1 = (item1 != null) ? item1.label : null;
    final String string2 = (item2 != null) ? item2.label : null;

    if ((string1 == null && string2 == null) || item1 == item2) {
      return 0;
    }
    if (string1 == null) {
      return -1;
    }
    if (string2 == null) {
      return 1;
    }
    // The comparison is case-sensitive: every uppercase ASCII letter ranks before every lowercase
    // one, so "Zoo" sorts before "apple".
    return string1.compareTo(string2);

  }
}
