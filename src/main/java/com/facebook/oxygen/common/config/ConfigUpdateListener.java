package com.facebook.oxygen.common.config;

import java.util.Set;

/**
 * Hears which experiment configs changed after a config sync.
 */
public interface ConfigUpdateListener {
  void onConfigsUpdated(Set<String> updatedConfigs);
}
