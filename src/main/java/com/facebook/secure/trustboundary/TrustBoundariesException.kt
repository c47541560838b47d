/*
 * Exception whose message lists, one tab-indented line per trust boundary type, why each check
 * failed for an app; with no results it falls back to the plain constructor message.
 */
package com.facebook.secure.trustboundary

import com.facebook.secure.trustedapp.AppIdentity
import kotlin.reflect.KClass

/**
 * An Exception, containing failed [TrustBoundaryResult]s for the Trust Boundaries associated with
 * [appIdentity].
 */
public class TrustBoundariesException(
    private val appIdentity: AppIdentity,
    message: String = "",
    private val trustBoundaryResults: Map<KClass<out TrustBoundary>, TrustBoundaryResult> =
        emptyMap()
) : Exception(message) {

  override val message: String?
      get() {
        // An empty map, the default, yields the constructor message, which itself defaults to an
        // empty string.
        if (trustBoundaryResults.isEmpty()) {
          return super.message
        }

        val sb = StringBuilder()
        sb.append("App $appIdentity failed all TrustBoundary checks:\n")
        trustBoundaryResults.entries.forEach { (trustBoundaryType, result) ->
          sb.append("\tFailed ${trustBoundaryType.simpleName} check: ${result.message}\n")
        }
        return sb.toString()
      }
}
