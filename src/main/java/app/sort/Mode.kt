/*
 * Maps two sealed states to integer codes: Enabled is 0 and Disabled is 1.
 */
package app.sort

sealed class Mode(val code: Int) {
    object Enabled : Mode(0)
    object Disabled : Mode(1)
}
