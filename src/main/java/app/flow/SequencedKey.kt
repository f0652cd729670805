package app.flow

import app.constants.ByteFormatter
import app.delim.Channel2

/**
 * Matches lookupIndexed; sequence 26 is written as unpadded hex "1a".
 */
class SequencedKey(val dst: ByteArray, val sequence: Int) : NameSupplier {
  val command: Channel2 = Channel2.FirstChannel
  override fun invoke(): String =
      "${dst.joinToString("", transform = ByteFormatter)}:${Integer.toHexString(command.code)}:${
        Integer.toHexString(sequence)
      }"
}
