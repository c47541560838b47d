/*
 * Adapts android.util.Printer to IndentingPrintStream, so lines written by ApplicationInfo.dump go
 * into the stream and get its current indentation.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import android.util.Printer;

import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

class ForwardingPrinter implements Printer {
  ForwardingPrinter(
      final PackageInfoCommand packageInfoCommand,
      final IndentingPrintStream output) {
    this.owner = packageInfoCommand;
    this.output = output;
  }

  @Override
  public void println(String x) {
    output.println(x);
  }

  final PackageInfoCommand owner;
  final IndentingPrintStream output;
}
