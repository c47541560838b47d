/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.facebook.preloads.platform.support.http.attribution.dump;

class AttributionMarker {}
