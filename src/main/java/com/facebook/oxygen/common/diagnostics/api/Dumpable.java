/*
 * Lets an object name itself and write its state into an indenting stream.
 */
package com.facebook.oxygen.common.diagnostics.api;

public interface Dumpable {
  String getLabel();

  void dump(IndentingPrintStream stream);
}
