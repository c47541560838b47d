/*
 * Periodic task that copies usage counters out of a client's audit data provider and into the
 * local counters store. run() opens the provider through the subclass's validator. queryCounters()
 * then reads the provider's operation/value rows into a ContentValues map. updateCounters() writes
 * that same map back to the provider's update URI, and submitCounters() adds each valid entry to
 * the counters store under an "/audit" prefix. The write-back happens before the local submit, so
 * a failed write-back means nothing is submitted for that run. The client is released on every
 * path.
 */
package com.facebook.oxygen.appmanager.common.audit;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.sdk.audit.contract.AuditDataContract;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.counters.names.CounterNames;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

/**
 * Reads the usage counters of a client's audit data provider, writes them back to the provider
 * and reports them to the local counters store.
 */
public abstract class AuditDataReporter implements PeriodicWorkTask {

  /**
   * Lazy provider; the counters store is resolved only when submitCounters runs.
   */
  private Provider<CountersStore> counterStore;

  private Provider<ErrorLogger> errorReporter;

  public AuditDataReporter(Context context) {
    this.counterStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_STORE, context);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, context);
  }

  /** Send contents of the client's audit data to App Manager. */
  @Override
  public void run() {
    // A null client means the authority failed validation or the provider could not be acquired;
    // openProvider already logs a warning in both cases, so this returns silently.
    ContentProviderClient client = getValidator().openProvider();
    if (client == null) {
      return;
    }

    try {
      ContentValues counters =
          queryCounters(client, errorReporter.get());
      // If this throws RemoteException, submitCounters below is skipped and the run records
      // nothing locally.
      updateCounters(client, counters);
      submitCounters(counters);
    } catch (RemoteException e) {
      errorReporter.get().logError("AppManagerAuditReporter_REMOTE_EXCEPTION", e);
    } catch (IllegalArgumentException e) {
      errorReporter.get().logError("AppManagerAuditReporter_ILLEGAL_ARGUMENT_EXCEPTION", e);
    } finally {
      // Released in finally so the unstable client is freed even when the query or update throws.
      client.release();
    }
  }

  /**
   * Get the authority field of reporter's client.
   */
  @Override
  public String getName() {
    return getAuthority();
  }

  /**
   * Package-private so the diagnostics source can reuse it. Returns an empty map when the cursor
   * is null or has no rows. The URI is built from the validator's authority, not from
   * getAuthority().
   */
  ContentValues queryCounters(ContentProviderClient client, ErrorLogger errorReporter)
      throws RemoteException {
    ContentValues result = new ContentValues();
    Cursor counters = null;
    try {
      counters = client.query(AuditDataContract.getQueryUri(getValidator().getAuthority()), null,
          null, null, null);
      if (counters == null) {
        errorReporter.logWarning("AppManagerAuditReporter_NULL_CURSOR", "Null cursor.");
        return result;
      }

      // moveToFirst is false on an empty cursor; the do/while below needs a row to already be
      // positioned.
      if (!counters.moveToFirst()) {
        return result;
      }

      int operationIndex = counters.getColumnIndex("operation");
      int valueIndex = counters.getColumnIndex("value");
      do {
        String name = counters.getString(operationIndex);
        int value = counters.getInt(valueIndex);
        // Rows whose name has 512 or more characters, or whose value is zero or negative, are
        // dropped: ("open", 0) is skipped, while ("open", 4) is kept. If a name repeats, the later
        // row replaces the earlier one in the map.
        if (name.length() < 512 && value > 0) {
          result.put(name, value);
        }
      } while (counters.moveToNext());
    } finally {
      // Closed in finally so the cursor is freed even if reading a row throws.
      if (counters != null) {
        counters.close();
      }
    }
    return result;
  }

  /**
   * Submit counts of all valid counters to local count accumulator. If the counter isn't valid, it
   * will be ignored.
   */
  private void submitCounters(ContentValues counters) {
    // The multiset holds one count per prefixed counter name, so each add increases that name's
    // count by the value.
    Multiset<String> scribeCounters = HashMultiset.create();
    for (String name : counters.keySet()) {
      Integer value = counters.getAsInteger(name);
      // getAsInteger returns null when a value can't be read as an integer, so the null check is
      // needed before comparing.
      if (value != null && value > 0) {
        if (!CounterNames.isValid(name)) {
          errorReporter.get().logWarning("AppManagerAuditReporter_INVALID_KEY",
              "Invalid counter key " + name);
          continue;
        }
        // A counter "/open" with value 3 becomes "/audit/open" counted 3 times.
        scribeCounters.add("/audit" + name, value);
      }
    }
    // This is called even when every counter was filtered out and the multiset is empty.
    counterStore.get().incrementCounters(scribeCounters);
  }

  private void updateCounters(ContentProviderClient client, ContentValues updateReportedCounters)
      throws RemoteException {
    // An empty map skips the cross-process update call entirely.
    if (updateReportedCounters.keySet().isEmpty()) {
      return;
    }
    client.update(AuditDataContract.getUpdateUri(getValidator().getAuthority()),
        updateReportedCounters, null, null);
  }

  /**
   * Return utility to validate audit data API endpoints.
   */
  protected abstract AuditDataApiValidator getValidator();

  /**
   * Convenience method for returning the authority field of the client.
   */
  protected abstract String getAuthority();
}
