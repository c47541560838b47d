/*
 * Contract for installing an app from its AppDetails, with a flag for updating a preloaded copy;
 * install returns a boolean result.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import android.content.Context;

import com.facebook.oxygen.appmanager.ui.installer.details.AppDetails;

public interface DirectInstaller {
  boolean install(Context context, AppDetails appDetails, boolean updatePreloaded);
}
