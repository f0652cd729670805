/*
 * Hands out sequence ids that climb within a fixed range and wrap to its start, beginning at a
 * given or random value.
 */
package app.constants

class SequenceNumberGenerator(private val range: IntRange, private val initialValue: Int? = null) {
    @Volatile
    private var counter: Int = initialValue ?: RandomIntGenerator.nextRandomInt(range)

    /**
     * Returns the current value, then advances, wrapping past range.last to range.first, e.g. 255
     * then 1.
     */
    fun nextId(): Int =
        counter.also {
            counter++
            if (counter !in range) {
                // The wrap goes to range.first rather than zero, so NARROW_RANGE never yields 0.
                counter = range.first
            }
        }

    companion object {
        val WIDE_RANGE = IntRange(0, 4_194_303)

        val MEDIUM_RANGE = IntRange(0, 16_383)

        val NARROW_RANGE = IntRange(1, 255)
    }
}
