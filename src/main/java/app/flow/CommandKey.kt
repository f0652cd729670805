package app.flow

import app.constants.ByteFormatter
import app.delim.Channel2

/**
 * Appends the channel code as one byte, matching LookupTable.lookupOffset.
 */
class CommandKey(val dst: ByteArray) : NameSupplier {
  val command: Channel2 = Channel2.SecondChannel
  override fun invoke(): String = (dst + command.code.toByte()).joinToString("", transform = ByteFormatter)
}
