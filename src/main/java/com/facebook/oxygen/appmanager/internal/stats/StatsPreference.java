/*
 * A preference row that collects the periodic report's stats when clicked. The stats are collected
 * on the background executor and encoded as JSON into a string. The text is then shown in a dialog
 * posted through the UI executor.
 */
package com.facebook.oxygen.appmanager.internal.stats;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.params.JsonEncoder;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.periodic.AppManagerStatsReporter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Shows the stats the periodic report would send, as collected now. */
public class StatsPreference extends Preference {
  private final Provider<AppManagerStatsReporter> statsReporter;
  private final Provider<ExecutorService> backgroundExecutor;
  private final Provider<Executor> uiExecutor;

  public StatsPreference(Context context) {
    super(context);
    statsReporter =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.APP_MANAGER_STATS_REPORTER, context);
    backgroundExecutor = InjectorRegistry.getLazy(BindingIds.BindingKeys.BACKGROUND_EXECUTOR, context);
    uiExecutor = InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, context);
    setTitle("App Stats");
    setSummary("Show the stats of the periodic report.");
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();
    // The stats read the app's databases, so they are collected off the main thread; the dialog is
    // shown on it.
    backgroundExecutor.get().execute(() -> {
      StatsBuilder stats = statsReporter.get().collectStats();
      // The encoder is set before writeTo, so the written text is JSON.
      stats.setEncoder(JsonEncoder.getInstance());
      StringWriter writer = new StringWriter();
      try {
        stats.writeTo(writer);
      } catch (IOException e) {
        // A StringWriter does not fail.
        throw new java.io.UncheckedIOException(e);
      }
      // The dialog uses the preference's own context and title, and the whole JSON text is its
      // message.
      uiExecutor.get().execute(() -> new AlertDialog.Builder(getContext())
          .setTitle(getTitle())
          .setMessage(writer.toString())
          .show());
    });
  }
}
