package com.facebook.oxygen.common.packages.event.listener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.listeners.ListenerRegistry;

import java.util.Objects;
import java.util.Set;

/** A package event dispatcher that manages a collection of {@link PackageListener}s. */
@SuppressLint({"CatchGeneralException", "LogMethodNoExceptionInCatch"})
public abstract class PackageEventDispatcher extends ListenerRegistry<PackageListener> {
  private final IntentLogger debugLog;
  private final String tag;
  private final ErrorLogger errorReporter;
  private final ReportKeys messages;

  protected PackageEventDispatcher(
      String tag,
      Provider<Set<PackageListener>> listeners,
      IntentLogger debugLog,
      ErrorLogger errorReporter) {
    super(listeners);
    this.tag = tag;
    this.debugLog = debugLog;
    this.errorReporter = errorReporter;
    // ReportKeys reads tag when it is constructed, so this must come after tag is assigned.
    // Otherwise every key would start with "null_".
    this.messages = new ReportKeys();
  }

  /**
   * Parses the {@link Intent} describing the package modification event and dispatches the event to
   * all subscribed listeners.
   *
   * @param intent {@link Intent} describing the event.
   */
  public void dispatch(Intent intent) {
    debugLog.logIntent(tag, intent, "dispatchFromIntent()");
    final String action = intent.getAction();
    // The intent must carry an action, because a switch on a null string throws
    // NullPointerException.
    switch (action) {
      case Intent.ACTION_PACKAGE_ADDED:
        dispatchPackageAdded(intent);
        break;
      case Intent.ACTION_PACKAGE_REPLACED:
        dispatchPackageReplaced(intent);
        break;
      case Intent.ACTION_PACKAGE_REMOVED:
        dispatchPackageRemoved(intent);
        break;
      case Intent.ACTION_PACKAGE_FULLY_REMOVED:
        dispatchPackageFullyRemoved(intent);
        break;
      case Intent.ACTION_PACKAGE_CHANGED:
        dispatchComponentChanged(intent);
        break;
      default:
        // Unrecognised actions are only logged, and no listener is notified.
        errorReporter.logWarning(messages.unknownActionMessage, action);
    }
  }

  /**
   * Attempts to extract the package component changes information from provided {@link Intent} and
   * notify the collection of listeners about the changes. It distinguishes changes within an
   * application from overall changes.
   */
  private void dispatchComponentChanged(Intent intent) {
    final String packageName = extractPackageName(intent);
    if (TextUtils.isEmpty(packageName)) {
      errorReporter.logWarning(messages.missingPackageMessage, intent.toString());
      return;
    }
    final String[] components =
        intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
    // Without the component list nothing is dispatched, not even a whole-package change.
    if (components == null) {
      errorReporter.logWarning(messages.missingComponentsMessage, intent.toString());
      return;
    }

    // An entry equal to the package name means the whole package changed. Any other entry is a
    // single component. An empty array notifies nobody.
    for (String component : components) {
      if (Objects.equals(packageName, component)) {
        // Package has changed
        notifyChanged(component);
      } else {
        // Individual package's component has changed
        notifyComponentChanged(packageName, component);
      }
    }
  }

  /**
   * Attempts to extract the package installation information from provided {@link Intent} and
   * notify the collection of listeners about the installed package.
   */
  private void dispatchPackageAdded(Intent intent) {
    // Additions that replace an existing package are not reported as installs
    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
      // A replacing install is followed by ACTION_PACKAGE_REPLACED, which reports the update.
      // Notifying here as well would report one update as both an install and an update.
      return;
    }
    final String packageName = extractPackageName(intent);
    if (TextUtils.isEmpty(packageName)) {
      errorReporter.logWarning(messages.missingPackageMessage, intent.toString());
      return;
    }

    notifyInstalled(packageName);
  }

  // ACTION_PACKAGE_REMOVED is also broadcast while a package is being replaced, so acting on it
  // would report updates as deletions.
  private void dispatchPackageRemoved(Intent intent) {
    // No-op; removals are reported on ACTION_PACKAGE_FULLY_REMOVED.
  }

  /**
   * Attempts to extract the package replacement information from provided {@link Intent} and notify
   * the collection of listeners about the replaced package.
   */
  private void dispatchPackageReplaced(Intent intent) {
    final String packageName = extractPackageName(intent);
    if (TextUtils.isEmpty(packageName)) {
      errorReporter.logWarning(messages.missingPackageMessage, intent.toString());
      return;
    }

    notifyUpdated(packageName);
  }

  /**
   * Attempts to extract the package full removal information from provided {@link Intent} and
   * notify the collection of listeners about the removed package.
   */
  private void dispatchPackageFullyRemoved(Intent intent) {
    final String packageName = extractPackageName(intent);
    if (TextUtils.isEmpty(packageName)) {
      errorReporter.logWarning(messages.missingPackageMessage, intent.toString());
      return;
    }

    notifyDeleted(packageName);
  }

  /**
   * Extracts the name of the package from the {@link Intent} data.
   *
   * @param intent {@link Intent} to extract package name from.
   * @return Package name or {@code null} if no package name is found in the {@code intent}.
   */
  private String extractPackageName(Intent intent) {
    final Uri uri = intent.getData();
    // For "package:com.example.app" the scheme-specific part is "com.example.app". An intent
    // without data yields null, which callers treat as a missing package name.
    return (uri != null) ? uri.getSchemeSpecificPart() : null;
  }

  /**
   * Called when a package is installed (does not include package updates, see {@link
   * #notifyUpdated(String)})
   */
  protected void notifyInstalled(String pkg) {
    final Set<PackageListener> listeners = getListeners();
    DebugLogger.debug(tag,
        "notifyPackageInstalled(): package=%s, notifying %d listeners.",
        pkg,
        listeners.size());
    // The index is 1-based and only labels the log lines.
    int index = 1;
    for (PackageListener listener : getListeners()) {
      final String listenerName = listener.getClass().getName();
      // Throwable, not just Exception, is caught so that one failing listener cannot stop the
      // others from being notified. The failure is reported under the listener's class name.
      try {
        DebugLogger.verbose(tag, "notifyPackageInstalled(): #%d/start    %s", index, listenerName);
        listener.onPackageInstalled2(pkg);
        DebugLogger.verbose(tag, "notifyPackageInstalled(): #%d/complete %s", index, listenerName);
      } catch (Throwable crashedListenerThrowable) {
        DebugLogger.verbose(tag, "notifyPackageInstalled(): #%d/crashed  %s", index, listenerName);
        errorReporter.logError("PackageListenerDispatcher", listenerName, crashedListenerThrowable);
      }
      ++index;
    }
  }

  /**
   * Called when package is updated, not on installs. For installations, please see {@link
   * #notifyInstalled(String)}.
   */
  protected void notifyUpdated(String pkg) {
    final Set<PackageListener> listeners = getListeners();
    DebugLogger.debug(
        tag, "notifyPackageUpdated(): package=%s, notifying %d listeners.", pkg, listeners.size());
    int index = 1;
    // As in notifyInstalled, a throwing listener is logged and iteration continues.
    for (PackageListener listener : getListeners()) {
      final String listenerName = listener.getClass().getName();
      try {
        DebugLogger.verbose(tag, "notifyPackageUpdated(): #%d/start    %s", index, listenerName);
        listener.onPackageUpdated2(pkg);
        DebugLogger.verbose(tag, "notifyPackageUpdated(): #%d/complete %s", index, listenerName);
      } catch (Throwable crashedListenerThrowable) {
        DebugLogger.verbose(tag, "notifyPackageUpdated(): #%d/crashed  %s", index, listenerName);
        errorReporter.logError("PackageListenerDispatcher", listenerName, crashedListenerThrowable);
      }
      ++index;
    }
  }

  /** Called when a package is fully deleted. */
  protected void notifyDeleted(String pkg) {
    final Set<PackageListener> listeners = getListeners();
    DebugLogger.debug(tag,
        "notifyPackageDeleted(): package=%s, notifying %d listeners.",
        pkg,
        listeners.size());
    int index = 1;
    // Deletions arrive only from ACTION_PACKAGE_FULLY_REMOVED.
    for (PackageListener listener : getListeners()) {
      final String listenerName = listener.getClass().getName();
      try {
        DebugLogger.verbose(tag, "notifyPackageDeleted(): #%d/start    %s", index, listenerName);
        listener.onPackageDeleted2(pkg);
        DebugLogger.verbose(tag, "notifyPackageDeleted(): #%d/complete %s", index, listenerName);
      } catch (Throwable crashedListenerThrowable) {
        DebugLogger.verbose(tag, "notifyPackageDeleted(): #%d/crashed  %s", index, listenerName);
        errorReporter.logError("PackageListenerDispatcher", listenerName, crashedListenerThrowable);
      }
      ++index;
    }
  }

  /** Called when package is changed. */
  protected void notifyChanged(String pkg) {
    final Set<PackageListener> listeners = getListeners();
    DebugLogger.debug(
        tag, "notifyPackageChanged(): package=%s, notifying %d listeners.", pkg, listeners.size());
    int index = 1;
    // Reached only when a changed-component entry equals the package name itself.
    for (PackageListener listener : getListeners()) {
      final String listenerName = listener.getClass().getName();
      try {
        DebugLogger.verbose(tag, "notifyPackageChanged(): #%d/start    %s", index, listenerName);
        listener.onPackageChanged2(pkg);
        DebugLogger.verbose(tag, "notifyPackageChanged(): #%d/complete %s", index, listenerName);
      } catch (Throwable crashedListenerThrowable) {
        DebugLogger.verbose(tag, "notifyPackageChanged(): #%d/crashed  %s", index, listenerName);
        errorReporter.logError("PackageListenerDispatcher", listenerName, crashedListenerThrowable);
      }
      ++index;
    }
  }

  /** Called when a component of a package is changed. */
  protected void notifyComponentChanged(String pkg, String component) {
    // Only logs. No PackageListener callback exists for component changes, so subclasses must
    // override this to act on them.
    DebugLogger.debug(tag, "notifyPackageComponentChanged(): %s/%s", pkg, component);
  }

  // An inner class so that it can read the outer tag. For example, the tag "PkgEvents" gives
  // "PkgEvents_UNKNOWN_ACTION".
  private class ReportKeys {
    private final String prefix = tag + "_";
    private final String unknownActionMessage = prefix + "UNKNOWN_ACTION";
    private final String missingComponentsMessage = prefix + "MISSING_COMPONENT_LIST";
    private final String missingPackageMessage = prefix + "MISSING_PACKAGE_NAME";
  }
}
