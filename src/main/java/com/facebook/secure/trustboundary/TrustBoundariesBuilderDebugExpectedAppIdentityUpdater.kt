package com.facebook.secure.trustboundary

/**
 * Creates the [ExpectedAppIdentityUpdater] used by [TrustBoundariesBuilder] in debug mode.
 */
internal object TrustBoundariesBuilderDebugExpectedAppIdentityUpdater : () -> ExpectedAppIdentityUpdater {
  /**
   * Each call returns a new updater, because this object caches nothing.
   */
  fun createUpdater(): ExpectedAppIdentityUpdater {
    return ExpectedAppIdentityUpdater()
  }

  override fun invoke(): ExpectedAppIdentityUpdater = createUpdater()
}
