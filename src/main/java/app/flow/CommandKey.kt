package app.flow

import app.constants.ByteFormatter
import app.delim.CommandClass

/**
 * Appends the command class code as one byte, matching LookupTable.lookupCommand.
 */
class CommandKey(val dst: ByteArray) : NameSupplier {
  val command: CommandClass = CommandClass.Metrics
  override fun invoke(): String = (dst + command.code.toByte()).joinToString("", transform = ByteFormatter)
}
