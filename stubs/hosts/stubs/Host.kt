// Part of the stand-ins (see README): runs an app's suspend calls the way an Android app would, on a
// worker thread, while this thread plays the Android main looper under Robolectric, whose clock it keeps
// in step with real time so the BLE library's callbacks and timeouts run as on a phone.
package stubs

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

object Host {
    fun <T> run(timeoutMillis: Long = 60_000, block: suspend CoroutineScope.() -> T): T {
        val result = CompletableFuture<T>()
        thread(name = "app") {
            try {
                result.complete(runBlocking { block() })
            } catch (e: Throwable) {
                result.completeExceptionally(e)
            }
        }
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        var last = System.nanoTime()
        while (!result.isDone) {
            val now = System.nanoTime()
            if (now > deadline) throw TimeoutException("app call still running after $timeoutMillis ms")
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            Thread.sleep(2)
        }
        looper.idle()
        return try {
            result.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            throw e.cause ?: e
        }
    }
}
