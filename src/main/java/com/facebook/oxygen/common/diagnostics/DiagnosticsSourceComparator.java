/*
 * Orders Dumpable sources by label and, for equal labels, by class name, which gives
 * DiagnosticsDumper a stable section order.
 */
package com.facebook.oxygen.common.diagnostics;

import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

class DiagnosticsSourceComparator implements Comparator {
  final DiagnosticsDumper owner;

  DiagnosticsSourceComparator(DiagnosticsDumper owner) {
    this.owner = owner;
  }

  @Override
  public int compare(Object lhs, Object rhs) {
    // The raw Comparator receives Objects and casts each to Dumpable, so any other type throws
    // ClassCastException.
    return compareSources((Dumpable) lhs, (Dumpable) rhs);
  }

  public int compareSources(Dumpable lhs, Dumpable rhs) {
    return ComparisonChain.start()
        .compare(lhs.getLabel(), rhs.getLabel())
        .compare(lhs.getClass().getName(), rhs.getClass().getName())
        .result();
  }
}
