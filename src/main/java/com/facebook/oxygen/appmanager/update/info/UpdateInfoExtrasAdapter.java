package com.facebook.oxygen.appmanager.update.info;

import com.facebook.oxygen.common.extras.Extras;

/*
 * Package Private
 * Adapts the extras step of UpdateInfoBuilder.
 */
class UpdateInfoExtrasAdapter extends UpdateInfo.UpdateInfoBuilder implements UpdateInfo.DataStep {
  /**
   * Replaces the builder's data wholesale with the given extras.
   */
  @Override
  public UpdateInfo.CreatedStep withData(Extras data) {
    putAll(data);
    return this;
  }
}
