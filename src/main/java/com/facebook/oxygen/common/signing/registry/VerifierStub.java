/*
 * Empty package-private class with no members or behavior.
 */
package com.facebook.oxygen.common.signing.registry;

class VerifierStub {}
