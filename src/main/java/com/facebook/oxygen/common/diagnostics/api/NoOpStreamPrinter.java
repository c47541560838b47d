/*
 * Stream printer whose write ignores the stream and prints nothing.
 */
package com.facebook.oxygen.common.diagnostics.api;

import java.io.PrintStream;

class NoOpStreamPrinter implements StreamPrinter {
  @Override
  public void write(PrintStream out) {}
}
