package com.facebook.oxygen.appmanager.analytics;

import com.facebook.qe.c.b;

public final class QeConstants {

  /**
   * This exposes the value of b.a under a readable name.
   */
  public static final char qeChar = b.a;

}
