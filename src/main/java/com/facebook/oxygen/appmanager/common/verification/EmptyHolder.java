/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.facebook.oxygen.appmanager.common.verification;

class EmptyHolder {}
