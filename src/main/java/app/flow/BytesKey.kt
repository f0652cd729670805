/*
 * Turns destination bytes into the separator-free string key that LookupTable.lookup matches.
 */
package app.flow

import app.constants.ByteFormatter

class BytesKey(val dst: ByteArray) : NameSupplier {
  override fun invoke(): String = dst.joinToString("", transform = ByteFormatter)
}
