/*
 * Runs one coverage test's ping/pong phase. It looks up the indexed source in the runner's message
 * collector, turns that source's elements into PingPongResults, and feeds each one to a
 * CoverageTestSession built from the runner's providers and this phase's event channel. Collection
 * runs in a job that is launched in the given scope and stored on runner.job. run suspends until
 * that job ends, whether the flow runs out, the timeout passes or the job is cancelled, and then
 * uploads the session's logs.
 */
package coverage2

import app.flow.FlowSource
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import app.delim.DelimiterBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The runner supplies the services and receives the launched job. testId becomes the session id,
 * events go to eventChannel, uploadEnabled is passed on to the session, and timeoutSeconds bounds
 * how long collection may run.
 */
internal class PingPongPhase(
    private val runner: CoverageTestRunner,
    private val testId: String,
    private val eventChannel: SendChannel<SidewalkCoverageTestEvent>,
    private val uploadEnabled: Boolean,
    private val timeoutSeconds: Int,
) {

    /**
     * Executes the coverage test process:
     *  - Collects coverage results based on timeout
     *  - Records and sends each result
     *  - Uploads resulting logs
     */
    suspend fun run(scope: CoroutineScope) {

        //=== Build coverage flow ===//
        val bleSource = runner.messageCollector.lut.lookupIndexed(
            DelimiterBytes.apostrophe,
            3
        )
        // No source, or one that is not a flow, yields an empty flow.
        val coverageFlow: Flow<PingPongResult> = if (bleSource is FlowSource<*>) {
            // An element of any other type fails this cast with ClassCastException.
            bleSource.asFlow().map { it as PingPongResult }
        } else {
            // With no flow source, the job completes at once and the logs are still uploaded.
            emptyFlow()
        }

        //=== Initialize coverage test session ===//
        val testSession = CoverageTestSession(
            context = runner.context,
            haloService = runner.haloService,
            authProvider = runner.authProvider,
            logger = runner.logger,
            bleConnection = runner.bleConnection,
            sessionId = testId,
            collector = eventChannel,
            locationProvider = runner.locationProvider,
            cellularSignalStrengthProvider = runner.cellularSignalStrengthProvider,
            txIdProvider = runner::fetchAuthToken,
            uploadEnabled = uploadEnabled
        )

        //=== Launch coverage collection job ===//
        runner.job = scope.launch {
            // Time out gracefully if test runs too long
            withTimeoutOrNull(timeoutSeconds * 1000L) {
                // withTimeoutOrNull returns null instead of throwing when time runs out, so the
                // job still ends normally. For example, timeoutSeconds = 30 gives 30000 ms.
                coverageFlow.cancellable().collect { result ->
                    testSession.processEvent(result)
                }
            }
        }

        //=== Await completion and upload logs ===//
        runner.job?.join()
        // This runs after join, so it runs after both normal completion and a timeout. If the
        // calling coroutine is cancelled during join, join throws and the upload is skipped.
        testSession.uploadLogs()
    }
}
