/*
 * Checked exception made from a message, optionally together with the Throwable that caused it.
 */
package com.facebook.oxygen.appmanager.patch;

import com.facebook.proguard.annotations.DoNotStrip;

@DoNotStrip
public class PatchException extends Exception {

  public PatchException(String message) {
    super(message);
  }

  public PatchException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
