// Stand-in for the maker's analytics library (analytics2): an on/off feature switch.
package com.facebook.analytics2.logger;

/** A switch the logger reads; when enabled, batches carry the app version. */
public interface FeatureFlag {

  boolean isEnabled();
}
