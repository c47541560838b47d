/*
 * Adds leading spaces to each line of text written through print(String), which splits its input
 * at newlines. The atLineStart flag carries over between calls, so the indent is written only
 * before the first character of a line. Changing the indent affects later lines only, and each
 * println overload marks the next output as a new line.
 */
package com.facebook.oxygen.common.diagnostics.api;

import android.annotation.SuppressLint;

import java.io.OutputStream;
import java.io.PrintStream;

/** A PrintStream which can indent subsequent output. */
public class IndentingPrintStream extends PrintStream {
  /**
   * Spaces written before each line; increaseIndent and setIndent do not bound it, but
   * decreaseIndent clamps it at zero.
   */
  private int indent = 0;

  /**
   * True when the next character written begins a line and so needs the indent first.
   */
  private boolean atLineStart = true;

  public IndentingPrintStream(OutputStream out) {
    super(out);
  }

  public void setIndent(int indent) {
    this.indent = indent;
  }

  public void increaseIndent(int diff) {
    this.indent += diff;
  }

  /**
   * Example: with indent 2, decreaseIndent(5) gives -3, which is clamped to 0.
   */
  public void decreaseIndent(int diff) {
    indent -= diff;
    if (indent < 0) {
      indent = 0;
    }
  }

  @SuppressLint("BadMethodUse-java.lang.String.length")
  @Override
  public void print(String s) {
    // An empty string writes nothing and leaves atLineStart unchanged.
    if (s.isEmpty()) {
      return;
    }

    // Example: with indent 2 at line start, print("a\nb") writes "  a\n" and then "  b", leaving
    // atLineStart false, so a following print("c") appends "c" with no indent.
    int i = 0, nlIndex;
    boolean hasNewline;
    while (i < s.length()) {
      nlIndex = s.indexOf('\n', i);
      hasNewline = true;
      if (nlIndex == -1) {
        nlIndex = s.length() - 1;
        hasNewline = false;
      }
      String line = s.substring(i, nlIndex + 1);
      i = nlIndex + 1;
      if (line.isEmpty() && hasNewline) {
        super.print("\n");
        atLineStart = true;
      } else {
        if (atLineStart) {
          writeIndent();
        }
        super.print(line);
        if (hasNewline) {
          atLineStart = true;
        } else {
          atLineStart = false;
        }
      }
    }
  }

  @Override
  public void println(String x) {
    // The text goes through print(String), so it gets indented, and the appended newline sets
    // atLineStart.
    print(x + "\n");
  }

  private void writeIndent() {
    for (int i = 0; i < indent; i += 1) {
      super.print(" ");
    }
  }

  @Override
  public void println() {
    // Resetting the flag makes the next print(String) write the indent first.
    super.println();
    atLineStart = true;
  }

  @Override
  public void println(boolean x) {
    super.println(x);
    atLineStart = true;
  }

  @Override
  public void println(char x) {
    super.println(x);
    atLineStart = true;
  }

  @Override
  public void println(int x) {
    super.println(x);
    atLineStart = true;
  }

  @Override
  public void println(long x) {
    super.println(x);
    atLineStart = true;
  }

  @Override
  public void println(float x) {
    super.println(x);
    atLineStart = true;
  }

  @Override
  public void println(double x) {
    super.println(x);
    atLineStart = true;
  }

  @Override
  public void println(char[] x) {
    super.println(x);
    atLineStart = true;
  }

  @Override
  public void println(Object x) {
    super.println(x);
    atLineStart = true;
  }
}
