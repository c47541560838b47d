package com.facebook.oxygen.appmanager.bleach;

import com.facebook.analytics2.logger.EventFilter;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.io.IOException;

/**
 * {@link EventFilter} that validates analytics event names. Checks that an event name is
 * present in a schema of known event names.
 *
 * Unknown names are <em>reported</em> if {@link FeatureFlags bleach-report} is `true`, and
 * <em>blocked</em> if {@link FeatureFlags bleach-enforcing} is `true`.
 *
 * If the schema cannot be loaded, events are blocked only when enforcing is active.
 *
 * Setting the {@link FeatureFlags bleach-kill-switch} to `true` lets every event through.
 *
 * @see SchemaLoader for some documentation on the schema's format.
 */
public class BleachEventFilter implements EventFilter {
  /**
   * Flags are queried on every shouldFilter call, so flag changes apply without recreating the
   * filter.
   */
  private final Provider<FeatureFlags> flags;
  private final Provider<SchemaLoader> schemaProvider;
  private final Provider<ErrorLogger> errorReporter;

  /**
   * Guards schema and loadFailures so only one load attempt runs at a time.
   */
  private final Object schemaLock = new Object();

  @GuardedBy("mRetryMonitor")
  private int loadFailures = 0;

  @GuardedBy("mRetryMonitor")
  private BleachSchema schema = null;

  private InjectionContext injectionContext;

  /**
   * Not a singleton: each call builds a filter with its own schema cache and failure count.
   */
  public static final BleachEventFilter create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new BleachEventFilter(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public BleachEventFilter(
      final InjectionContext injector
  ) {
    injectionContext = new InjectionContext(0, injector);
    flags = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, injectionContext);
    schemaProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEMA_LOADER_ID, injectionContext);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
  }

  /**
   * Implementation of the {@link EventFilter} contract.
   *
   * An event name is validated against the loaded schema. If the schema is not loaded, the event
   * is blocked only if enforcing is enabled.
   *
   * If validation fails, the event is reported, if enabled.
   *
   * @param eventName the event name
   * @return Whether or not this {@link EventFilter} blocks {@code eventName}
   */
  @Override
  public boolean shouldFilter(final String eventName) {
    // The kill switch overrides enforcing and reporting and skips loading the schema entirely.
    if (isKillSwitchOn()) {
      return false;
    }

    final BleachSchema loadedSchema = loadSchema();
    if (loadedSchema == null) {
      // Without a schema, block only when enforcing
      return isEnforcing();
    } else {
      // Exact, case-sensitive set lookup. A name with surrounding spaces does not match.
      if (loadedSchema.containsEvent(eventName)) {
        return false;
      }
      // We have a schema, but the check failed. Report the bad event name
      if (isReporting()) {
        reportBadEventName(eventName);
      }
      // Reporting and blocking are independent, so an unknown name can be reported and still let
      // through.
      return isEnforcing();
    }
  }

  /**
   * Loads the schema if necessary.
   *
   * If {@code schema} is {@code null} and reads have failed 3 times or more, then this returns
   * {@code null} without attempting another read.
   *
   * If the read fails, this returns {@code null} and logs a soft error.
   *
   * @return the loaded schema, or {@code null} if loading it fails or has failed too often.
   */
  private BleachSchema loadSchema() {
    synchronized (schemaLock) {
      if (schema == null) {
        // A loaded schema is cached and never reread. After three failures every call returns null
        // without I/O, so events are then blocked only while enforcing is on.
        if (loadFailures >= 3) {
          // After three failures, give up without attempting to read again.
          return null;
        }

        try {
          // Only an IOException counts toward the limit. Any other exception from load reaches the
          // caller.
          schema = schemaProvider.get().load();
        } catch (IOException ie) {
          // Report the read failure; the final failure is reported under its own name.
          loadFailures++;

          // For example, failures 1 and 2 log the first name and failure 3 logs the final name. No
          // read is attempted after that.
          errorReporter.get().logSoftError(loadFailures < 3
              ? "BLEACH_SCHEMA_LOAD_FAILED"
              : "BLEACH_FINAL_SCHEMA_LOAD_FAILED",
            ie);

          // Nothing is stored, so schema stays null and the next call retries until the limit.
          return null;
        }
      }

      return schema;
    }
  }

  /**
   * Reports an event with a bad event name.
   *
   * The error is reported differently based on whether or not enforcing mode is on:
   *   - If enforcing is on, it is reported as a soft error
   *   - If enforcing is off, it is reported as a warning.
   *
   * @param eventName the bad event name
   */
  private void reportBadEventName(final String eventName) {
    final String errorMessage = "Bad event name: " + eventName;
    // Enforcing is read again here, so the severity follows the flag value at the time of the
    // report.
    if (isEnforcing()) {
      errorReporter.get().logSoft("BLEACH_BAD_EVENT_NAME", errorMessage);
    } else {
      errorReporter.get().logWarning("BLEACH_BAD_EVENT_NAME", errorMessage);
    }
  }

  private boolean isKillSwitchOn() {
    return flags.get().isEnabled("appmanager_bleach_killswitch");
  }

  private boolean isEnforcing() {
    return flags.get().isEnabled("appmanager_bleach_enforcing");
  }

  private boolean isReporting() {
    return flags.get().isEnabled("appmanager_bleach_report");
  }
}
