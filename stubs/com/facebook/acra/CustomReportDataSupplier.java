// Stand-in for the maker's crash reporting library (acra): supplies a custom report field.
package com.facebook.acra;

import javax.annotation.Nullable;

/** Computes a custom field's value when a report is made. */
public interface CustomReportDataSupplier {

  @Nullable
  String getCustomData(Throwable throwable);
}
