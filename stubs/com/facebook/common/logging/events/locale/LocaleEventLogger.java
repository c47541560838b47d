// Stand-in for the maker's common logging library: locale change logging.
package com.facebook.common.logging.events.locale;

/** Logs changes of the app's locale. */
public class LocaleEventLogger {
}
