/*
 * Command class codes used when framing ASL commands: coverage test and metrics.
 */
package app.delim

/**
 * Sealed, so a when over CommandClass is exhaustive; codes are 2 and 11.
 */
sealed class CommandClass(val code: Int) {
    object CoverageTest: CommandClass(0x2)
    object Metrics: CommandClass(0xB)
}
