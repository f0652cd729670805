/*
 * Hands the caller's coroutine to the session messenger's run and returns when that call returns.
 */
package app.coverage

internal class StartSessionJobAction(
    private val repository: SidewalkSession
) {
    suspend fun invoke() {
        // Runs the messenger's dispatch loop in the caller's coroutine.
        repository.messengerLazy.run()
    }
}
