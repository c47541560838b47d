// Stand-in for the maker's crudolib library: process names.
package com.facebook.crudolib.process;

import com.facebook.common.process.ProcessInfo;

/** The name of the current process. */
public class ProcessNames {

  public static String getCurrentProcessName() {
    return ProcessInfo.current().getName();
  }
}
