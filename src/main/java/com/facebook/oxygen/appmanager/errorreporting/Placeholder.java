/*
 * An empty package-private class with no fields or methods.
 */
package com.facebook.oxygen.appmanager.errorreporting;

class Placeholder {}
