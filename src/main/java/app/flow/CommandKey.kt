package app.flow

import app.constants.ByteFormatter
import app.delim.CommandClass

/**
 * Appends the channel code as one byte, matching LookupTable.lookupOffset.
 */
class CommandKey(val dst: ByteArray) : NameSupplier {
  val command: CommandClass = CommandClass.Metrics
  override fun invoke(): String = (dst + command.code.toByte()).joinToString("", transform = ByteFormatter)
}
