/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.facebook.oxygen.appmanager.protocol.release;

class ReleaseProtocolPlaceholder {
}
