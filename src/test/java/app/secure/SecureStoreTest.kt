/*
 * Runs 200 encrypt-then-decrypt round trips on eight threads against one SecureStore. Each call
 * uses its own alias and 1000 bytes of its own value, and every call must read back exactly its
 * own data.
 */
package app.secure

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    @Test
    fun callsOnManyThreadsEachReadBackTheirOwnData() {
        AndroidKeyStoreStandIn.install()
        val store = SecureStore(ApplicationProvider.getApplicationContext())
        val pool = Executors.newFixedThreadPool(8)
        val checks = (0 until 200).map { i ->
            pool.submit(Callable {
                val data = ByteArray(1000) { i.toByte() }
                runBlocking { store.encrypt("alias$i", data); store.decrypt("alias$i").contentEquals(data) }
            })
        }
        // runCatching turns a thrown exception into a failed check instead of aborting the
        // assertion.
        assertTrue(checks.all { runCatching { it.get() }.getOrDefault(false) })
        pool.shutdown()
    }
}
