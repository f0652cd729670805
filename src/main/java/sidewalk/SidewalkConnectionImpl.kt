/*
 * Adapts a secure communicator session to the SidewalkConnection interface, with each public call
 * delegating to that session. The write, disconnect and metrics calls catch any Throwable, turn it
 * into a SidewalkResult.Failure and log it at ERROR level; stopCoverageTest and isAvailable have
 * no such wrapping. subscribe finds a flow source in the session router's lookup table and wraps
 * each message as a Success through MessageFlow. startCoverageTest checks that the session has not
 * started a test, then builds a channel flow with start and completion hooks, wrapped in error and
 * cleanup handlers.
 */
package sidewalk

import androidx.annotation.IntRange
import app.constants.toSidewalkError
import app.coverage.ClearTestRunningHandler
import app.coverage.CoverageErrorHandler
import app.coverage.CoverageTestEventFlow
import app.coverage.FailureResultFlow
import app.coverage.MarkTestRunningAction
import app.coverage.MessageFlow as SidewalkMessageFlow
import app.coverage.MetricsUploadBlock
import app.coverage.SidewalkSession
import app.coverage.SubscribeErrorHandler
import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import coverage2.handleCoverageStart
import coverage2.handleCoverageCompletion
import coverage2.produceCoverageTest
import app.delim.DelimiterBytes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import app.flow.FlowSource

/**
 * Implementation of [SidewalkConnection] that delegates to a secure communicator
 * session and turns every failure into a logged [SidewalkResult.Failure].
 */
class SidewalkConnectionImpl internal constructor(
    internal val secureCommunicator: SidewalkSession,
    private val logger: SidewalkLogging
) : SidewalkConnection {

    override fun isAvailable(): Boolean =
        secureCommunicator.isSupported()

    /**
     * The flow is cold, so the lookup happens now but nothing is collected until a caller collects
     * the returned flow.
     */
    override fun subscribe(): Flow<SidewalkResult<SidewalkMessage>> {
        // Only a registered flow source yields messages; anything else gives an empty flow.
        val source = secureCommunicator.routerLazy.lut.lookup(DelimiterBytes.apostrophe)
        val messages: Flow<SidewalkMessage> = when (source) {
            null -> emptyFlow()
            is FlowSource<*> -> SidewalkMessageFlow(source.asFlow() as Flow<Any>)
            else -> emptyFlow()
        }
        // The inner catch hands message-source errors to SubscribeErrorHandler. The outer catch
        // sees only exceptions from upstream, including any the handler rethrows. It emits a
        // single Failure, after which the flow completes.
        return MessageFlow(
            messages.catch { SubscribeErrorHandler(secureCommunicator)(this, it) }
        ).catch { cause ->
            SidewalkResult.Failure(cause.toSidewalkError()).also { failure ->
                logger.log(
                    SidewalkLogLevel.ERROR,
                    "subscribe() failed, error=${failure.exception}"
                )
            }.run { emit(this) }
        }
    }

    override fun startCoverageTest(
        config: SidewalkCoverageTestConfig
    ): Flow<SidewalkResult<SidewalkCoverageTestEvent>> {
        // The config is converted and read before the started check, so a bad config fails here,
        // outside any returned flow.
        val coverageConfig = config.toCoverageTestConfig()
        val interval = coverageConfig.interval
        val duration = coverageConfig.duration
        val detailedPingPong = coverageConfig.detailedPingPong
        // A session that cannot start a test yields a flow with the failure only.
        try {
            secureCommunicator.checkNotStarted()
        } catch (e: Throwable) {
            // The failure is not thrown from this call; it is emitted only when the returned flow
            // is collected.
            return flow { FailureResultFlow(e)(this) }
        }
        // The coverage session is read only after the check passes, and the same instance is
        // shared by the producer and both hooks.
        val coverageSession = secureCommunicator.coverageSessionLazy
        // Later onStart actions run first, so MarkTestRunningAction runs before
        // handleCoverageStart; handleCoverageCompletion runs when the producer finishes, fails
        // or is cancelled.
        val coverageFlow = channelFlow {
            // channelFlow runs the producer in its own scope, so the test keeps running only while
            // the returned flow is being collected.
            produceCoverageTest(coverageSession, interval, duration, detailedPingPong, false)
        }.onStart { handleCoverageStart(false, coverageSession) }
            .onCompletion { handleCoverageCompletion(it, false, coverageSession) }
            .onStart { MarkTestRunningAction(secureCommunicator)(this) }
        // catch sits before onCompletion, so ClearTestRunningHandler runs after any error has been
        // handled, whether the flow finished normally, failed or was cancelled.
        return CoverageTestEventFlow(coverageFlow, secureCommunicator)
            .catch { CoverageErrorHandler(secureCommunicator)(this, it) }
            .onCompletion { ClearTestRunningHandler(secureCommunicator)(this, it) }
    }

    /**
     * Unlike the other suspend calls, this one is not wrapped, so any exception from the session
     * reaches the caller.
     */
    override suspend fun stopCoverageTest() {
        secureCommunicator.stopCoverageTest()
    }

    /**
     * Success is returned only if handleMessage returns without throwing.
     */
    override suspend fun write(message: SidewalkMessage): SidewalkResult<Unit> = try {
        secureCommunicator.handleMessage(message)
        SidewalkResult.Success(Unit)
    } catch (e: Throwable) {
        SidewalkResult.Failure(e.toSidewalkError()).also { failure ->
            logger.log(
                SidewalkLogLevel.ERROR,
                "write() failed, error=${failure.exception}"
            )
        }
    }

    /**
     * Same pattern as write: stopSession must return normally for the call to report Success.
     */
    override suspend fun disconnect(): SidewalkResult<Unit> = try {
        secureCommunicator.stopSession()
        SidewalkResult.Success(Unit)
    } catch (e: Throwable) {
        SidewalkResult.Failure(e.toSidewalkError()).also { failure ->
            logger.log(
                SidewalkLogLevel.ERROR,
                "disconnect() failed, error=${failure.exception}"
            )
        }
    }

    override suspend fun uploadDeviceMetrics(
        @IntRange(from = SidewalkConnection.READ_METRIC_TIMEOUT_MIN, to = SidewalkConnection.READ_METRIC_TIMEOUT_MAX)
        timeoutMillis: Long
    ): SidewalkResult<Unit> = try {
        // Keep the timeout within 3000..10000 ms.
        val timeout = timeoutMillis.coerceAtMost(SidewalkConnection.READ_METRIC_TIMEOUT_MAX).coerceAtLeast(SidewalkConnection.READ_METRIC_TIMEOUT_MIN)
        // coroutineScope waits for every child the block starts, so Success means the upload
        // finished. A child failure is rethrown here and becomes a logged Failure.
        coroutineScope { MetricsUploadBlock(secureCommunicator, timeout).start(this) }
        SidewalkResult.Success(Unit)
    } catch (e: Throwable) {
        SidewalkResult.Failure(e.toSidewalkError()).also { failure ->
            logger.log(
                SidewalkLogLevel.ERROR,
                "uploadDeviceMetrics() failed, error=${failure.exception}"
            )
        }
    }

    /**
     * Each collect call collects upstream anew and wraps each message in Success one at a time,
     * without buffering.
     */
    private class MessageFlow(
        private val upstream: Flow<SidewalkMessage>
    ) : Flow<SidewalkResult<SidewalkMessage>> {

        override suspend fun collect(collector: FlowCollector<SidewalkResult<SidewalkMessage>>) {
            upstream.collect(
                MessageCollector(
                    collector = collector
                )
            )
        }
        private class MessageCollector(
            private val collector: FlowCollector<SidewalkResult<SidewalkMessage>>
        ) : FlowCollector<SidewalkMessage> {

            /**
             * Downstream backpressure applies directly, because emit suspends until the outer
             * collector has taken the value.
             */
            override suspend fun emit(value: SidewalkMessage) {
                SidewalkResult.Success(value).run {
                    collector.emit(this)
                }
            }
        }
    }
}
