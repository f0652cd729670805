/*
 * Builds one coverage log record from a ping-pong result, pairing packet data from the result with
 * device readings (last known location, BLE RSSI, cellular dBm, sniffer id) and a corrected
 * timestamp.
 */
package coverage2

import android.content.Context
import app.constants.CellularSignalStrengthProvider
import app.constants.LocationProvider
import ble.SidewalkBleConnection
import com.amazon.sidewalk.internal.api.coverage.CoverageLogObj

suspend fun PingPongResult.buildLogData(
    context: Context,
    snifferId: String,
    locationProvider: LocationProvider,
    bleConnection: SidewalkBleConnection,
    signalProvider: CellularSignalStrengthProvider
): CoverageLogObj.LogData {
    val pkt =
        CoverageLogObj.Pkt(CoverageLogObj.Appl.from(this), CoverageLogObj.PktMeta.from(this))
    val logMeta = CoverageLogObj.Meta(
        CoverageLogObj.Log(),
        CoverageLogObj.Location.from(context, locationProvider.lastKnownLocation()),
        CoverageLogObj.Ble(bleConnection.bleManager.fetchRssi()),
        CoverageLogObj.UploadLink(rssi = signalProvider.getSignalStrengthDbm()),
        snifferId
    )
    val preferences = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
    // The stored delta is multiplied by 1000, so it counts as seconds added to millisecond time; a
    // missing key gives 0 and the plain clock, while 3 adds 3000 ms.
    val timeStamp = preferences.getLong("delta", 0)*1000L + System.currentTimeMillis()
    return CoverageLogObj.LogData(pkt, logMeta, timeStamp)
}
