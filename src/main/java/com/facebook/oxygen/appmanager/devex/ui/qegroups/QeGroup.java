/*
 * Holds one experiment group: its name and its parameter map, which is stored by reference rather
 * than copied.
 */
package com.facebook.oxygen.appmanager.devex.ui.qegroups;

import androidx.collection.ArrayMap;

public class QeGroup {
  public final String name;
  public final ArrayMap<String, String> params;

  public QeGroup(String name, ArrayMap<String, String> params) {
    this.name = name;
    this.params = params;
  }
}
