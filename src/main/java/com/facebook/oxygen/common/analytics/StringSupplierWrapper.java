/*
 * Adapts a string provider to ReportSource: getSource calls the provider each time and casts the
 * result to String.
 */
package com.facebook.oxygen.common.analytics;

import com.facebook.inject.Provider;
import com.facebook.report.api.ReportSource;

/**
 * Exposes a string provider as a {@link ReportSource}.
 */
class StringSupplierWrapper implements ReportSource {
  final Provider supplier;

  StringSupplierWrapper(Provider stringSupplier) {
    supplier = stringSupplier;
  }

  @Override
  public String getSource() {
    return (String) supplier.get();
  }
}
