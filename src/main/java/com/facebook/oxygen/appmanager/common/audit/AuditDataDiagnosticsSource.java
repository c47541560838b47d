package com.facebook.oxygen.appmanager.common.audit;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

/**
 * Dumps the counters of a client's audit data provider. Errors while querying are written to the
 * error logger but not thrown.
 */
public abstract class AuditDataDiagnosticsSource implements Dumpable {

  private Provider<ErrorLogger> errorReporter;

  public AuditDataDiagnosticsSource(Context context) {
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
  }

  /**
   * Return the label of this diagnostics source.
   *
   * @return label
   */
  protected abstract String getSourceName();

  /**
   * Return utility to validate the audit data provider of the diagnosed client.
   *
   * @return validator
   */
  protected abstract AuditDataApiValidator getValidator();

  /**
   * Return reporter of diagnosed client.
   *
   * @return reporter
   */
  protected abstract AuditDataReporter getReporter();

  @Override
  public String getLabel() {
    return getSourceName();
  }

  @Override
  public void dump(IndentingPrintStream output) {
    // Validation runs again on every dump, so a provider that fails it is logged and nothing is
    // printed.
    ContentProviderClient client = getValidator().openProvider();
    if (client == null) {
      errorReporter.get().logWarning("AuditDataDiagnosticsSource_MISSING_PROVIDER",
          "Could not acquire AuditDataProvider.");
      return;
    }

    try {
      // Reuses the reporter's query, so the same name-length and positive-value filter applies.
      // Unlike reportAudit, nothing is written back or submitted.
      ContentValues counters =
          getReporter().queryCounters(client, errorReporter.get());
      printValues(output, counters);
    } catch (RemoteException e) {
      // The stack trace goes into the dump output as well as the error log.
      e.printStackTrace(output);
      errorReporter.get().logError("AuditDataDiagnosticsSource_REMOTE_EXCEPTION", e);
    } finally {
      client.release();
    }
  }

  private static void printValues(IndentingPrintStream output, ContentValues values) {
    for (String key : values.keySet()) {
      // Width 6 right-aligns counts up to 999999, e.g. 42 prints as four spaces then 42.
      output.printf("%6d %s\n", values.getAsInteger(key), key);
    }
  }
}
