/*
 * Starts one metrics upload for a session. After the owner's not-started check passes, a coroutine
 * launched in the caller's scope builds a MetricsUploader from the owner's beacon, connection,
 * codecs, keys, router and logger. It then runs a single upload. The launched job is kept in the
 * owner's coverageJob.
 */
package app.coverage

import app.metrics.MetricsUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs in the given scope: prepares the owner, then launches the metrics
 * upload as a child job and stores that job on the owner.
 */
internal class MetricsUploadBlock(
    val owner: SidewalkSession,
    val delayMs: Long,
) {
    fun start(scope: CoroutineScope) {
        // Runs before the launch, so a failing check leaves coverageJob untouched and starts no
        // upload.
        owner.checkNotStarted()
        // The upload is a child of scope, so cancelling scope also cancels it.
        owner.coverageJob = scope.launch {
            val uploader = MetricsUploader(
                owner.endpointId, owner.rawBeacon, owner.bleConnection,
                owner.chunkSplitter, owner.flexCodec, owner.masterKey,
                owner.keyManager, owner.aslCodec, owner.routerLazy, owner.logger,
            )
            // delayMs bounds each wait inside the upload, not the whole run. An error thrown by
            // the upload ends this job.
            uploader.uploadMetrics(owner.endpointId, delayMs)
        }
    }
}
