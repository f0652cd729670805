/*
 * Builds the JSON-ready coverage log for a session, where each LogData entry pairs a packet with
 * its metadata and a timestamp. The packet's Appl and PktMeta parts are filled by companion
 * factories from a PingPongResult, choosing fields by the result's subtype. Location.from turns an
 * Android fix into a record whose timestamp is corrected by a stored time delta. The
 * SerializedName annotations give the snake_case JSON keys for camelCase fields.
 */
package com.amazon.sidewalk.internal.api.coverage

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import app.constants.BuildInfo
import com.google.gson.annotations.SerializedName
import coverage2.PingPongResult

@Keep
class CoverageLogObj(
    val pkts: List<LogData>,
    val sessionId: String
) {
    /**
     * One entry in pkts; ts is supplied by the caller and is separate from the location and GPS
     * times inside the entry.
     */
    @Keep
    class LogData(
        val pkt: Pkt,
        val meta: Meta,
        val ts: Long
    )

    @Keep
    class Pkt(
        val appl: Appl,
        val meta: PktMeta,
    )

    /**
     * The command class and id default to fixed strings, so a caller only has to supply the
     * decoded data.
     */
    @Keep
    class Appl(
        @SerializedName("decoded_data")
        val decodedData: DecodedData,
        @SerializedName("cmd_class")
        val cmdClass: String = "0000",
        @SerializedName("cmd_id")
        val cmdId: String = "03FF"
    ) {
        companion object {
            /**
             * Only the result's identifier is read, and it becomes the ping number; the command
             * fields keep their defaults.
             */
            fun from(log: PingPongResult): Appl = Appl(
                DecodedData(log.identifier)
            )
        }
    }

    @Keep
    class PktMeta(
        @SerializedName("link_type")
        val linkType: String?,
        val snr: Int?,
        val rssi: Int?,
        @SerializedName("gps_time_ms")
        val gpsTimeMs: Long,
        @SerializedName("packet_length")
        val packetLength: Int?,
        @SerializedName("output_power")
        val outputPower: Int?
    ) {
        companion object {
            /**
             * Ping results carry no link type, and only signal results supply snr and rssi. No
             * result carries a packet length. Fields a result type lacks stay null.
             */
            fun from(log: PingPongResult): PktMeta = PktMeta(
                when (log) {
                    is PingPongResult.MissingPongResult -> {
                        // A missing pong has no link, so link_type stays null.
                        null
                    }
                    is PingPongResult.SignalResult -> {
                        linkTypeString(log.linkType)
                    }
                    is PingPongResult.LinkResult -> {
                        linkTypeString(log.linkType)
                    }
                },
                (log as? PingPongResult.SignalResult)?.snr,
                (log as? PingPongResult.SignalResult)?.rssi,
                log.gpsTime,
                null,
                when (log) {
                    is PingPongResult.MissingPongResult -> {
                        // Output power comes from signal and link results only; a missing pong
                        // leaves it null.
                        null
                    }
                    is PingPongResult.SignalResult -> {
                        log.outputPower
                    }
                    is PingPongResult.LinkResult -> {
                        log.outputPower
                    }
                }
            )
        }
    }

    @Keep
    class DecodedData(
        @SerializedName("ping_num")
        val pingNum: Int
    )

    /**
     * Location is the only nullable part, because Location.from returns null when no fix is
     * available.
     */
    @Keep
    class Meta(
        val log: Log,
        val location: Location?,
        val ble: Ble,
        @SerializedName("upload_link")
        val uploadLink: UploadLink,
        @SerializedName("sniffer_id")
        val snifferId: String
    )

    /**
     * Both fields default to fixed strings, so every entry carries the same source and type unless
     * a caller overrides them.
     */
    @Keep
    class Log(
        val src: String = "sidewalk_mobile_sdk_android",
        val type: String = "network_communication"
    )

    @Keep
    class Location(
        val lat: Double,
        val lon: Double,
        val altitude: Double,
        val accuracy: Float,
        @SerializedName("v_accuracy")
        val vAccuracy: Float?,
        val timestamp: Long
    ) {
        companion object {
            /**
             * The API-level check goes through BuildInfo.sdkInt rather than the platform constant,
             * so the lint warning is suppressed here.
             */
            @SuppressLint("NewApi")
            fun from(context: Context, location: android.location.Location?): Location? {
                // With no fix there is nothing to copy, and the caller gets null rather than a
                // zeroed location.
                if (location == null) {
                    return null
                }
                // The timestamp is not the fix time but the current clock plus the stored delta in
                // milliseconds. For example, a delta of 5 adds 5000 ms, and a missing key adds
                // nothing.
                return Location(
                    location.latitude,
                    location.longitude,
                    location.altitude,
                    location.accuracy,
                    if (BuildInfo.sdkInt >= Build.VERSION_CODES.O) {
                        // Vertical accuracy exists only from API 26 (O), so older devices send
                        // null.
                        location.verticalAccuracyMeters
                    } else {
                        null
                    },
                    // Stored delta is in seconds
                    System.currentTimeMillis() +
                            context.getSharedPreferences(
                                "time_delta_pref",
                                Context.MODE_PRIVATE
                            ).getLong(
                                "delta",
                                0
                            ) * 1000
                )
            }
        }
    }

    @Keep
    class Ble(
        val rssi: Int
    )

    /**
     * The upload link type defaults to cellular, so only the rssi must be given.
     */
    @Keep
    class UploadLink(
        val type: String = "cellular",
        val rssi: Int
    )

    companion object {
        /**
         * Maps a numeric link type to its name for PktMeta.from. Codes 3 to 13 and any other value
         * fall through to "UnKnown"; for example, 14 gives "AUTO_900".
         */
        fun linkTypeString(type: Int): String {
            return when (type) {
                0 -> "LORA"
                1 -> "FSK"
                2 -> "BLE"
                14 -> "AUTO_900"
                15 -> "AUTO"
                else -> "UnKnown"
            }

        }
    }
}
