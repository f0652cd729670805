package app.flow

import app.chunk.ChunkSplitter
import app.constants.ByteFormatter
import app.delim.CommandClass
import app.delim.DelimiterBytes
import app.io.ByteArraySource
import app.sort.FLEX_KEY_DST
import app.sort.FLEX_KEY_SRC
import app.sort.FlexCodec
import app.transport.AslCodec
import ble.SidewalkBleConnection
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.AccessoryError
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

/**
 * Continuously reads BLE packets, decodes them, and routes them to the appropriate [EventSink]s.
 *
 * The `run` loop keeps going while its coroutine is active and stops once the session
 * of [bleConnection] is no longer running.
 *
 * @param bleConnection  source of the raw BLE packets.
 * @param chunkSplitter     codec handed to the session when reading a packet.
 * @param flexCodec    parses flex headers and decodes the payloads behind them.
 * @param masterKey    key passed to [flexCodec] when decoding payloads.
 * @param aslCodec     decodes ASL packets from the decoded payloads.
 * @param logger       logs packets that could not be dispatched.
 * @param errorEmitter receives the errors raised while dispatching.
 * @param lut          lookup table containing routing keys and their target [EventSink].
 *
 */
internal class BlePacketDispatcher(
  val bleConnection: SidewalkBleConnection,
  val chunkSplitter: ChunkSplitter,
  val flexCodec: FlexCodec,
  val masterKey: ByteArray,
  val aslCodec: AslCodec,
  val logger: SidewalkLogging,
  val errorEmitter: ErrorChannel,
  val lut: LookupTable
) {

  /**
   * Errors never end the loop; only cancellation or a stopped session does.
   */
  suspend fun run() {
    while (coroutineContext.isActive) {
      try {
        val chunks = bleConnection.bleManager.readAccessoryStream(chunkSplitter)
        val decoded = decode(chunks)
        val emitter = selectEmitter(decoded)
        // Frames with no matching route are dropped without notice.
        emitter?.emit(decoded)
      } catch (err: AccessoryError.ReadTimeoutError) {
        yield()
      } catch (error: Throwable) {
        // A cancelled loop ends here instead of reporting its cancellation as a failure.
        coroutineContext.ensureActive()
        logger.log(SidewalkLogLevel.ERROR, "Failed to dispatch BLE packet, error=$error")
        errorEmitter.errorChannel.send(error)
      }
      // Checked after every attempt, failed ones too, so a closed session stops the loop.
      if (!bleConnection.bleManager.isLinkReady()) {
        break
      }
      yield()
    }
  }

  private suspend fun decode(chunks: ByteArray): DecodedFrame {
    val reader = ByteArraySource(chunks)
    val flexHeader = flexCodec.parseFlexHeader(reader)
    // Byte arrays are compared as formatted strings because ByteArray equality is by reference.
    return when (flexHeader[FLEX_KEY_DST].value.joinToString("", transform = ByteFormatter)) {
      DelimiterBytes.apostrophe.joinToString("", transform = ByteFormatter) -> {
        // Only these frames carry an encrypted ASL payload
        val decrypted = flexCodec.decodeFlex(reader, flexHeader, masterKey)
        DecodedFrame(
            chunks,
            flexHeader,
            aslCodec.decode(
                flexHeader[FLEX_KEY_SRC].value,
                ByteArraySource(decrypted)
            )
        )

      }

      DelimiterBytes.doubleQuote.joinToString("", transform = ByteFormatter) -> {
        DecodedFrame(
            raw = chunks,
            flexHeader = flexHeader,
            aslPacket = null
        )

      }

      else -> {
        DecodedFrame(
            raw = chunks,
            flexHeader = flexHeader,
            aslPacket = null
        )
      }
    }
  }

  private fun selectEmitter(frame: DecodedFrame): EventSink? {
    val dst = frame.flexHeader[FLEX_KEY_DST].value
    val packet = frame.aslPacket
    // Frame types other than apostrophe and double quote go to the "default" entry.
    return when (dst.joinToString("", transform = ByteFormatter)) {
      DelimiterBytes.apostrophe.joinToString("", transform = ByteFormatter) ->
        when (packet) {
          null -> lut.lookup(dst)
          else -> when (packet.header.address.commandClass) {
            CommandClass.CoverageTest.code -> lut.lookupIndexed(dst, packet.header.address.commandId)
            CommandClass.Metrics.code -> lut.lookupCommand(dst)
            else -> lut.lookup(dst)
          }
        }

      DelimiterBytes.doubleQuote.joinToString("", transform = ByteFormatter) ->
        lut.lookup(dst)

      else -> lut.entries["default"]
    }
  }
}
