/*
 * Sets the debug logger's minimum level from an int stored in shared preferences, and builds a
 * settings list for changing that int. applyLogLevel runs when the initializer runs, and again
 * whenever the nested preloader sees the key change. It applies the stored value if it names a
 * known level. Otherwise it falls back to a default chosen from diagnostics mode and build type.
 * Picks made in the list are written back to the same key by LogLevelChangeListener.
 */
package com.facebook.oxygen.common.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.diagnostics.mode.DiagnosticsModeState;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.preloads.platform.common.prefs.PreferenceKeyWatcher;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogLevelController implements Initializer {
    private static volatile LogLevelController instance;
  /**
   * Maps level numbers to display names. Its key set decides which stored values count as valid
   * levels, and it sets the list order once sorted.
   */
  private static final ImmutableMap<Integer, String> levelNames;
  /**
   * Preference key holding the chosen level as an int. It is also the only key the preloader
   * watches.
   */
  public static String logLevelKey;
  final Provider<SharedPreferences> preferences;
  private final Provider<DiagnosticsModeState> debugConfig;
  private InjectionContext scope;

    /**
     * Double-checked locking on the volatile field builds one shared instance. Construction runs
     * inside the application injector's scope. The scope is exited, and the pooled context
     * released, in finally blocks, so a throwing constructor still leaves the registry balanced.
     * If no pooled context is obtained, the current field is returned unchanged.
     */
    public static final LogLevelController getInstance(InjectionContext $ic, Object omv) {
        if (instance == null) {
            synchronized (LogLevelController.class) {
                PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, $ic);
                if (pooledInjectionContext != null) {
                    try {
                        $ic = $ic.getApplicationInjector();
                        try {
                            InjectorRegistry.enterScope($ic);
                            instance = new LogLevelController($ic);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        pooledInjectionContext.release();
                    }
                }
            }
        }
        return instance;
    }

    public LogLevelController(InjectionContext $ic) {
    this.preferences = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, scope);
    this.debugConfig = InjectorRegistry.getProvider(BindingIds.BindingKeys.DIAGNOSTICS_MODE_STATE, scope);
    this.scope = new InjectionContext(0, $ic);
  }
  
  @Override
  public void run() {
    applyLogLevel();
  }
  
  /**
   * Entry point for the preloader's key-change callback. It re-reads the preference just as the
   * initializer run does.
   */
  void refreshLogLevel() {
    applyLogLevel();
  }
  
  public ListPreference createLogLevelPreference(Context context) {
    List<Integer> sortedLevels = new LinkedList<>(levelNames.keySet());
    Collections.sort(sortedLevels);
    // Both arrays get one extra slot at index 0 for DEFAULT, so sorted level i lands at index i+1.
    // With six levels that makes seven entries: DEFAULT, then VERBOSE (2) through ASSERT (7).
    CharSequence[] entries = new CharSequence[sortedLevels.size() + 1];
    CharSequence[] entryValues = new CharSequence[sortedLevels.size() + 1];
    for (int i = 0; i < sortedLevels.size(); i++) {
      int level = sortedLevels.get(i).intValue();
      entryValues[i + 1] = Integer.toString(level);
      entries[i + 1] = levelNames.get(Integer.valueOf(level));
    } 
    // -1 is not a key of levelNames, so choosing DEFAULT makes applyLogLevel use its fallback.
    entryValues[0] = Integer.toString(-1);
    entries[0] = "DEFAULT";
    ListPreference loggingLevelPreference = new ListPreference(context);
    loggingLevelPreference.setTitle("Logging Level");
    // A summary of "%s" makes ListPreference show the label of the selected entry.
    loggingLevelPreference.setSummary("%s");
    // Preselects the stored value, or -1 (DEFAULT) when nothing is stored. The string must equal
    // one of entryValues for an item to show as selected.
    loggingLevelPreference.setValue(Integer.toString(this.preferences.get()
          .getInt(logLevelKey, -1)));
      loggingLevelPreference.setEntries(entries);
    loggingLevelPreference.setEntryValues(entryValues);
    loggingLevelPreference.setOnPreferenceChangeListener(new LogLevelChangeListener(this));
    return loggingLevelPreference;
  }
  
  private void applyLogLevel() {
    int level = -1;
    try {
      level = this.preferences.get().getInt(logLevelKey, -1);
    } catch (ClassCastException e) {
      // A non-int value under the key makes getInt throw. The entry is removed so later reads
      // succeed, and level stays -1, so the fallback below applies.
      this.preferences.get().edit().remove(logLevelKey).apply();
    } 
    // A stored 4 applies INFO as is. A stored -1, or an out-of-range 9, falls through to the
    // defaults below.
    if (levelNames.containsKey(Integer.valueOf(level))) {
            DebugLogger.setLogLevel(level);
    } else if (this.debugConfig.get().isEnabled()) {
      // No stored level: verbose in diagnostics mode, debug on debug builds, warning otherwise.
      level = 2;
    } else if (DebugFlags.isDebugBuild()) {
      level = 3;
    } else {
      level = 5;
    } 
            DebugLogger.setLogLevel(level);
  }
  
  static {
        levelNames = ImmutableMap.<Integer, String>builder()
            .put(Integer.valueOf(7), "ASSERT")
            .put(Integer.valueOf(6), "ERROR")
            .put(Integer.valueOf(5), "WARNING")
            .put(Integer.valueOf(4), "INFO")
            .put(Integer.valueOf(3), "DEBUG")
            .put(Integer.valueOf(2), "VERBOSE")
            .build();
    logLevelKey = "/debug/log/level";
  }
  
  /**
   * Bridges the preference watcher to the controller. The controller is fetched from its provider
   * only when a watched key changes.
   */
  public static class LogLevelPreloader implements PreferenceKeyWatcher {
    private final Provider<LogLevelController> controller;
    private InjectionContext scope;
    
    public static final LogLevelPreloader getInstance(InjectionContext $ic, Object omv) {
      try {
        InjectorRegistry.enterScope($ic);
                return new LogLevelPreloader($ic);
      } finally {
        InjectorRegistry.exitScope();
      } 
    }
    
    public LogLevelPreloader(InjectionContext $ic) {
      this.controller = InjectorRegistry.getProvider(BindingIds.BindingKeys.LOG_LEVEL_CONTROLLER, this.scope);
      this.scope = new InjectionContext(0, $ic);
    }
    
    @Override
    public Collection<String> getWatchedKeys() {
            return ImmutableSet.of(LogLevelController.logLevelKey);
    }
    
    @Override
    public void onKeyChanged(String key) {
                // Every change reported for the watched key re-applies the level through the
                // controller.
                this.controller.get().refreshLogLevel();
    }
  }
}
