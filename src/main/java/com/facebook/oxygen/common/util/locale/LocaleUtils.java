package com.facebook.oxygen.common.util.locale;

import android.content.Context;
import android.os.LocaleList;

import java.util.Locale;

/** The locale the app's screens are shown in. */
public class LocaleUtils {

  /** The first locale of the context's configuration, else the JVM default. */
  public static Locale getLocale(Context context) {
    LocaleList locales = context.getResources().getConfiguration().getLocales();
    return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
  }
}
