/*
 * Orders reflected fields by name using String.compareTo, which is case-sensitive, so uppercase
 * names sort before lowercase ones.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import java.lang.reflect.Field;
import java.util.Comparator;

class FieldNameComparator implements Comparator<Field> {
  public int compare(Field f1, Field f2) {
    return f1.getName().compareTo(f2.getName());
  }
}
