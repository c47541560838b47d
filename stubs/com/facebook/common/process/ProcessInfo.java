// Stand-in for the maker's common process library: the current process.
package com.facebook.common.process;

import android.app.Application;

import javax.annotation.Nullable;

/**
 * The name of the process this code runs in. The main process is named after the package;
 * another process is "package:private".
 */
public class ProcessInfo {

  @Nullable private static ProcessInfo sCurrent;

  private final String name;

  ProcessInfo(String name) {
    this.name = name;
  }

  public static synchronized ProcessInfo current() {
    if (sCurrent == null) {
      sCurrent = new ProcessInfo(Application.getProcessName());
    }
    return sCurrent;
  }

  public String getName() {
    return name;
  }

  public boolean isMainProcess() {
    return name.indexOf(':') < 0;
  }

  /** @return the part after ':', or null in the main process */
  @Nullable
  public String getPrivateName() {
    int colon = name.indexOf(':');
    return colon < 0 ? null : name.substring(colon + 1);
  }
}
