/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.facebook.oxygen.common.packages.event.listener;

class PackageEventMarker {}
