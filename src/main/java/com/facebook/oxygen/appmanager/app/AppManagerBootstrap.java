/*
 * Startup object for the application: it runs the base start logic and then clears the WorkManager
 * database through the application context.
 */
package com.facebook.oxygen.appmanager.app;

import android.app.Application;

import com.facebook.oxygen.common.androidx.workmanager.initializer.WorkDatabaseCleaner;
import com.facebook.oxygen.common.application.AbstractApplicationLike;

public class AppManagerBootstrap extends AbstractApplicationLike {

  public AppManagerBootstrap(Application application) {
    super(application);
  }

  @Override
  public void start() {
    // Base startup runs first, so the database is cleared only after it has completed.
    super.start();

    WorkDatabaseCleaner.clearWorkDatabase(getApplication());
  }
}
