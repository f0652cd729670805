/*
 * Draws a SecureRandom int from an inclusive range: 1..6 gives nextInt(6) + 1.
 */
package app.constants

import java.security.SecureRandom

internal object RandomIntGenerator {
    fun nextRandomInt(range: IntRange): Int {
        val min = range.first
        val max = range.last + 1
        return SecureRandom().nextInt(max - min) + min
    }
}
