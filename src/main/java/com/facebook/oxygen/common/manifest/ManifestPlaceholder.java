package com.facebook.oxygen.common.manifest;

/**
 * Empty package-private class with no fields or methods.
 */
class ManifestPlaceholder {}
