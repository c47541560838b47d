package com.facebook.oxygen.appmanager.common.component.service;

import android.app.IntentService;

/**
 * IntentService that the app's services extend. Subclasses take their members from the app's
 * injector in onCreate, after super.onCreate(), and handle each intent in onHandleIntent on the
 * worker thread.
 */
public abstract class BaseIntentService extends IntentService {

  public BaseIntentService(String name) {
    super(name);
  }
}
