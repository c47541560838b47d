package com.facebook.oxygen.common.analytics;

import com.facebook.analytics2.logger.FeatureFlag;

/**
 * A flag that is always off.
 */
class DisabledFlag implements FeatureFlag {

  @Override
  public boolean isEnabled() {
    // Constant false. provideFlag binds this class, so that FeatureFlag always reads off.
    return false;
  }
}
