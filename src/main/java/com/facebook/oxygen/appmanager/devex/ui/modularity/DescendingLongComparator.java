/*
 * Comparator that orders Long values from largest to smallest; compare(1, 5) is positive, so 5
 * sorts before 1.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import java.util.Comparator;

class DescendingLongComparator implements Comparator<Long> {

  final ModularityFragment fragment;

  DescendingLongComparator(ModularityFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public int compare(Long l1, Long l2) {
    return Long.compare(l2, l1);
  }
}
