/*
 * Orders InstallOperation values by ascending startId; for example, start id 3 sorts before 7.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import java.util.Comparator;

class NotificationComparator implements Comparator<InstallNotificationService.InstallOperation> {

  final InstallNotificationService service;

  NotificationComparator(InstallNotificationService service) {
    this.service = service;
  }

  /**
   * Compares Integer values rather than subtracting them, so large or negative ids cannot
   * overflow.
   */
  @Override
  public int compare(
      InstallNotificationService.InstallOperation left,
      InstallNotificationService.InstallOperation right) {
    //noinspection UseCompareMethod
    return Integer.valueOf(left.startId).compareTo(right.startId);
  }
}
