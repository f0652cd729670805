/*
 * Adapts an untyped upstream flow into a flow of SidewalkMessage by casting each value as it is
 * collected.
 */
package app.coverage

import com.amazon.sidewalk.message.SidewalkMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessageFlow(
    private val upstream: Flow<Any>
) : Flow<SidewalkMessage> {

    override suspend fun collect(
        collector: FlowCollector<SidewalkMessage>
    ) {
        upstream.collect(
            MessageFlowCollector(collector)
        )
    }

    private class MessageFlowCollector(
        private val downstream: FlowCollector<SidewalkMessage>
    ) : FlowCollector<Any?> {

        override suspend fun emit(value: Any?) {
            // A null or non-SidewalkMessage value makes this cast throw, which ends the
            // collection.
            downstream.emit(value as SidewalkMessage)
        }
    }
}
