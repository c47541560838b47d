/*
 * Orders reflected fields by name, giving ReleaseInfoDiagnostic a fixed alphabetical field order
 * because getDeclaredFields guarantees none.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import java.lang.reflect.Field;
import java.util.Comparator;

class FieldNameComparator implements Comparator<Field> {
  FieldNameComparator(ReleaseInfoDiagnostic releaseInfoDiagnostic) {
    diagnostic = releaseInfoDiagnostic;
  }

  @Override
  public int compare(Field lhs, Field rhs) {
    return compareFields(lhs, rhs);
  }

  public int compareFields(Field lhs, Field rhs) {
    // Case-sensitive comparison, so uppercase names sort before lowercase ones.
    return lhs.getName().compareTo(rhs.getName());
  }

  final ReleaseInfoDiagnostic diagnostic;
}
