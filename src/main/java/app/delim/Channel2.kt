package app.delim

/**
 * Sealed, so a when over Channel2 is exhaustive; codes are 2 and 11.
 */
sealed class Channel2(val code: Int) {
    object FirstChannel: Channel2(0x2)
    object SecondChannel: Channel2(0xB)
}
