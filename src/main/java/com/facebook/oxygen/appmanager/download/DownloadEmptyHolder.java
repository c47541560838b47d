/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.facebook.oxygen.appmanager.download;

class DownloadEmptyHolder {
}
