/*
 * Empty package-private class with no members or behavior.
 */
package com.facebook.oxygen.appmanager.phoenix.core;

class PhoenixMarkerB {}
