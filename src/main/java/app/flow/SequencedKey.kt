package app.flow

import app.constants.ByteFormatter
import app.delim.CommandClass

/**
 * Matches lookupIndexed; command id 26 is written as unpadded hex "1a".
 */
class SequencedKey(val dst: ByteArray, val commandId: Int) : NameSupplier {
  val command: CommandClass = CommandClass.CoverageTest
  override fun invoke(): String =
      "${dst.joinToString("", transform = ByteFormatter)}:${Integer.toHexString(command.code)}:${
        Integer.toHexString(commandId)
      }"
}
