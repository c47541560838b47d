/*
 * Declares an empty package-private class with no members.
 */
package com.facebook.preloads.platform.support.http.method;

class HttpMethodMarker {
}
