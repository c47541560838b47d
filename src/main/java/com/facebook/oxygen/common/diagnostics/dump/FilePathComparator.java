/*
 * Sorts files by the lexicographic order of their path strings (String.compareTo), so
 * SharedPrefsCommand lists its files in a stable order.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import java.io.File;
import java.util.Comparator;

class FilePathComparator implements Comparator<File> {
  FilePathComparator(SharedPrefsCommand sharedPrefsCommand) {
    owner = sharedPrefsCommand;
  }

  @Override
  public int compare(final File a, final File b) {
    return compareByPath(a, b);
  }

  public int compareByPath(final File a, final File b) {
    return a.getPath().compareTo(b.getPath());
  }

  final SharedPrefsCommand owner;
}
