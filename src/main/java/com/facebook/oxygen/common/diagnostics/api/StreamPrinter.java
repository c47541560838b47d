/*
 * Callback that writes its output to a given PrintStream.
 */
package com.facebook.oxygen.common.diagnostics.api;

import java.io.PrintStream;

public interface StreamPrinter {
  void write(PrintStream out);
}
