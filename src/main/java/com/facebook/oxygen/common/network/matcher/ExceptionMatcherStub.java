/*
 * Declares an empty package-private class whose only member is a no-argument constructor.
 */
package com.facebook.oxygen.common.network.matcher;

class ExceptionMatcherStub {
    ExceptionMatcherStub() {
    }
}
