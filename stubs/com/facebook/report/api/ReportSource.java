// Stand-in for the maker's analytics library (analytics2): a source of a report value.
package com.facebook.report.api;

import javax.annotation.Nullable;

/** Supplies the id batches are reported under (read on every upload). */
public interface ReportSource {

  @Nullable
  String getSource();
}
