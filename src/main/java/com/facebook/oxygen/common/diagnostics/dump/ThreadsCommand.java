/*
 * Prints a snapshot of every live thread from Thread.getAllStackTraces: name, id, state, priority,
 * group and stack frames, one block per thread with blank lines between them. Threads appear in
 * the iteration order of the returned map and are not sorted.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

import java.util.Map;

public class ThreadsCommand implements Dumpable {

  public static final ThreadsCommand create(
      final InjectionContext injectionContext, final Object ignored) {
    return new ThreadsCommand();
  }

  @Override
  public void dump(final IndentingPrintStream output) {
    for (Map.Entry<Thread, StackTraceElement[]> entry :
        Thread.getAllStackTraces().entrySet()) {
      Thread thread = entry.getKey();
      StackTraceElement[] stackTrace = entry.getValue();
      output.println("Thread \"" + thread.getName() + "\"");
      output.increaseIndent(2);
      output.println("id = " + thread.getId());
      output.println("state = " + thread.getState());
      output.println("priority = " + thread.getPriority());
      ThreadGroup group = thread.getThreadGroup();
      // A terminated thread reports a null group, so the name is read only when a group exists;
      // otherwise "null" is printed.
      output.println("group = " + (group == null ? null : group.getName()));
      output.println("stack: ");
      output.increaseIndent(4);
      for (StackTraceElement ste : stackTrace) {
        output.println("at " + ste);
      }
      // Undoes both the 2 columns for thread fields and the 4 for frames in one call, returning to
      // the indent the loop started at.
      output.decreaseIndent(6);
      output.println();
    }
  }

  @Override
  public String getLabel() {
    return "app-threads";
  }
}
