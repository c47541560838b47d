/*
 * Runs on the reporter's executor to sample one soft error. If the error passes, the task forwards
 * it to ACRA with its category and message as custom data.
 */
package com.facebook.oxygen.common.errorreporting;

import com.facebook.acra.ErrorReporter;
import com.facebook.oxygen.common.errorreporting.acra.OxpAcraConfig;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReport;

import java.util.HashMap;

/** Helper task that runs the post-processing of a soft error. */
class SoftErrorHandleTask implements Runnable {

  final OxpErrorReporterImpl owner;
  final ErrorReport report;
  final String message;
  final Throwable throwable;

  SoftErrorHandleTask(
      OxpErrorReporterImpl owner, ErrorReport data, String message, Throwable throwable) {
    this.owner = owner;
    this.report = data;
    this.message = message;
    this.throwable = throwable;
  }

  @Override
  public void run() {
    // The report's getMaxLength value serves as the sampling frequency, both for this check and
    // for the category suffix.
    if (!owner.shouldReport(report.getMaxLength())) {
      owner.countDropped();
      return;
    }

    owner.countSampled();
    final String category = owner.annotateFrequency(report.getTag(), report.getMaxLength());

    try {
      final HashMap<String, String> customData = new HashMap<>();
      customData.put(OxpAcraConfig.CustomFields.SOFT_ERROR_CATEGORY.getFieldName(), category);
      customData.put(OxpAcraConfig.CustomFields.SOFT_ERROR_MESSAGE.getFieldName(), message);
      ((ErrorReporter) owner.errorReporter.get()).handleException(throwable, customData);
    } catch (Throwable t) {
      // With rethrow off, any failure from handleException is swallowed. With it on, Errors and
      // RuntimeExceptions are rethrown as they are, and other throwables are wrapped in a
      // RuntimeException.
      if (owner.rethrowOnFailure.get()) {
        if (t instanceof Error) {
          throw (Error) t;
        } else if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    }
  }
}
