// Stand-in for the maker's analytics library (analytics2): upload controls for a logger.
package com.facebook.analytics2.logger;

import android.content.Context;

/** Lets the app ask the logger for an immediate upload. */
public class LoggerSettings {

  private final Context context;
  private final Analytics2Logger logger;

  public LoggerSettings(Context context, Analytics2Logger logger) {
    this.context = context;
    this.logger = logger;
  }

  /** Whether the logger has an uploader to send its batches with. */
  public boolean isEnabled() {
    return logger.config.uploaderClass != null;
  }

  /** @param priority 1 for the normal batch, 2 for the high-priority batch */
  public void requestUpload(int priority) {
    logger.requestUpload(priority == 2);
  }
}
