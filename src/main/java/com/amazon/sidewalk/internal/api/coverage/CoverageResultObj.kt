/*
 * Turns a coverage test report and an optional device location into a JSON string.
 * CoverageResultObj.from builds a Result tree from the report and serializes it with the shared
 * HaloService.gson instance. It then pairs that string with the session id. The nested classes
 * exist only to shape the JSON: @SerializedName sets the snake_case keys, and @Keep stops code
 * shrinking from renaming the fields behind the other keys. Location conversion also reads a
 * stored time delta from shared preferences.
 */
package com.amazon.sidewalk.internal.api.coverage

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import app.constants.BuildInfo
import cloud.HaloService
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import coverage2.CoverageResult

/**
 * result holds the finished JSON text of a Result, not the Result object itself.
 */
@Keep
class CoverageResultObj(
    val result: String,
    val sessionId: String
) {
    companion object {

        fun from(
            context: Context,
            deviceName: String,
            report: CoverageResult,
            sessionId: String,
            sidewalkId: String,
            location: android.location.Location?
        ): CoverageResultObj {
            // A null location yields a Result whose location field is null, not an empty Location.
            return CoverageResultObj(
                Result.from(context, deviceName, sidewalkId, report, location).toJsonString(
                    HaloService.gson
                ), sessionId = sessionId
            )
        }


    }

    @Keep
    class Result(
        val log: Log,
        val transmitter: Transmitter,
        val receiver: Receiver,
        @SerializedName("success_rate") val successRate: Float,
        @SerializedName("total_rx_pkts") val totalRxPkts: Int,
        @SerializedName("total_pkts") val totalPkts: Int,
        @SerializedName("link_type") val linkType: Int,
        @SerializedName("tx_power") val txPower: Int,
        val rssi: Rssi,
        val snr: Snr,
        val latency: Latency,
        val location: Location?
    ) {
        fun toJsonString(gson: Gson): String = gson.toJson(this)

        companion object {

            // The parameter order differs from CoverageResultObj.from: sidewalkId comes before
            // report here.
            fun from(
                context: Context,
                deviceName: String,
                sidewalkId: String,
                report: CoverageResult,
                location: android.location.Location?
            ): Result {
                // outputPower fills both the transmitter's outPower and txPower. linkType takes
                // report.linkType, and latency never carries a std.
                return Result(
                    log = Log(),
                    transmitter = Transmitter(
                        deviceName,
                        sidewalkId,
                        report.outputPower,
                        report.sourceFormat
                    ),
                    receiver = Receiver.fromString(report.receiverAddress),
                    successRate = report.pongRatio,
                    totalRxPkts = report.totalPongs,
                    totalPkts = report.totalPkts,
                    linkType = report.linkType,
                    txPower = report.outputPower,
                    rssi = Rssi(report.meanRssi, report.stdRssi),
                    snr = Snr(report.meanSnr, report.stdSnr),
                    latency = Latency(report.meanLatency, null),
                    location = location?.let { Location.from(context, it) }
                )
            }
        }


    }

    /**
     * type receives the device name, id the sidewalk id, and frmt the report's sourceFormat.
     */
    @Keep
    class Transmitter(
        val type: String,
        val id: String,
        @SerializedName("out_power") val outPower: Int,
        val frmt: Int
    )

    @Keep
    class Receiver(val type: String, val id: String, val frmt: Int) {
        companion object {
            // All-zero or too short addresses are reported as the cloud receiver
            fun fromString(
                data: String
            ): Receiver {

                // The all-zero test must come first, because a ten-character all-zero string would
                // otherwise pass the length test and be labelled a gateway. For example, a
                // 12-character address becomes a gateway with frmt 1, while a 3-character one
                // falls through to the cloud branch.
                return if (data.isEmpty() || data == "0000000000") {
                    Receiver("cloud", "0000000000", 0)
                } else if (data.length >= 10) {
                    Receiver("gateway", data, 1)
                } else {
                    Receiver("cloud", "0000000000", 0)
                }
            }
        }
    }

    /**
     * Result.from builds this with no arguments, so both fields always carry these defaults there.
     */
    @Keep
    class Log(
        val source: String = "halo_network_connectivity_service",
        val type: String = "link_testing_results"
    )

    /**
     * The mean is an Int while std is a Double, both copied straight from the report.
     */
    @Keep
    class Rssi(
        val mean: Int,
        val std: Double
    )

    @Keep
    class Snr(
        val mean: Int,
        val std: Double
    )

    @Keep
    class Latency(
        val mean: Int,
        val std: Int? = null
    )

    /**
     * Every field defaults to null, so Location() gives an object with no values set.
     */
    @Keep
    class Location(
        val lat: Double? = null,
        val lon: Double? = null,
        val altitude: Double? = null,
        val accuracy: Float? = null,
        @SerializedName("v_accuracy") val vAccuracy: Float? = null,
        val timestamp: Long? = null
    ) {

        companion object {
            /**
             * The version check reads BuildInfo.sdkInt rather than Build.VERSION.SDK_INT, so lint
             * cannot see the guard around verticalAccuracyMeters, which needs API 26.
             */
            @SuppressLint("NewApi")
            fun from(context: Context, location: android.location.Location?): Location {
                // Result.from filters out null through let before calling, so this branch is not
                // reached from there.
                if (location == null) {
                    return Location()
                }
                // timestamp is the clock at conversion time, not the fix time of the location. A
                // stored delta of 30 adds 30,000 ms, and a missing key adds 0.
                return Location(
                    lat = location.latitude,
                    lon = location.longitude,
                    altitude = location.altitude,
                    accuracy = location.accuracy,
                    vAccuracy = if (BuildInfo.sdkInt >= Build.VERSION_CODES.O) {
                        location.verticalAccuracyMeters
                    } else {
                        null
                    },

                    // Local clock corrected by the stored time delta in seconds
                    timestamp = System.currentTimeMillis() + context.getSharedPreferences(
                        "time_delta_pref",
                        Context.MODE_PRIVATE
                    ).getLong("delta", 0) * 1000
                )
            }
        }
    }
}
