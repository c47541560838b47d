@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspending block that collects the operator's flow into the given collector.
 */
internal class ChannelFlowOperatorCollectWithContextUndispatched<S, T>(
    private val operator: ChannelFlowOperator<S, T>
) : suspend (FlowCollector<T>) -> Unit {

  override suspend fun invoke(collector: FlowCollector<T>) {
    // Only forwards the collector to the operator's b and adds no behaviour of its own.
    operator.flowCollect(collector)
  }
}
