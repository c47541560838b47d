/*
 * An empty package-private class that declares no members.
 */
package com.facebook.oxygen.appmanager.apphealth.battery;

class BatteryStatsUtil {
}
