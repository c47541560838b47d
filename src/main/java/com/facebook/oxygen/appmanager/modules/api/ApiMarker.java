/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.facebook.oxygen.appmanager.modules.api;

class ApiMarker {}
