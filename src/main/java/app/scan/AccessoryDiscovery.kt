/*
 * Scans for BLE accessories that advertise the short service UUID and turns each scan result into
 * a PeripheralDevice carrying resolved auth material. scan builds the scan settings and platform
 * filter, then wraps the scanner's flow in five cold flow stages: parse-error skipping, success
 * unwrapping, auth material lookup, name/endpoint/SMSN matching, and deduplication. Each stage's
 * collector forwards to the next stage's collector, so nothing runs until the returned flow is
 * collected. The seenDevices set is created once per scan call and is shared by every collection
 * of the flow that call returns.
 */
package app.scan

import android.content.Context
import android.os.ParcelUuid
import app.auth.AuthMaterialRepository
import app.constants.AlexaUuids
import app.constants.equalsAnyIgnoreCase
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.result.SidewalkResult
import errors2.AccessoryError
import errors2.AuthMaterialError
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/**
 * accessoryScanner defaults to a BleScanner built from the same context and logger; passing a
 * different one swaps the source of raw scan results.
 */
class AccessoryDiscovery(
    context: Context,
    private val authMaterialsSyncer: AuthMaterialRepository,
    private val logger: SidewalkLogging,
    private val accessoryScanner: BleScanner = BleScanner(context, logger)
) {
    /**
     * MATCH_ALL requires every non-empty filter to match, and it also puts the name into the
     * platform scan filter. MATCH_ONE passes a device if any non-empty filter matches. With
     * MATCH_ONE and all three filters empty, no device is emitted.
     */
    enum class FilterType {
        MATCH_ALL,
        MATCH_ONE
    }

    @ExperimentalCoroutinesApi
    fun scan(
        nameFilter: String,
        endpointIdFilter: String,
        smsnFilter: String,
        filterType: FilterType,
        lowLatency: Boolean
    ): Flow<PeripheralDevice> {
        // Every matching advertisement is reported at once (report delay 0), and a single
        // advertisement is enough for aggressive matching. lowLatency trades battery for faster
        // discovery.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(
                if (lowLatency) ScanSettings.SCAN_MODE_LOW_LATENCY
                else ScanSettings.SCAN_MODE_BALANCED
            )
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setReportDelay(0)
            .build()
        // Holds every device emitted so far for the life of the returned flow, so repeated
        // advertisements from the same device are not emitted again.
        val seenDevices = mutableSetOf<PeripheralDevice>()
        // Under MATCH_ONE a device may qualify by endpoint id or SMSN alone. Requiring the name at
        // platform level would hide such devices, so only the UUID is filtered there.
        val scanFilters =
            if (filterType == FilterType.MATCH_ALL) buildScanFilter(nameFilter) else buildScanFilter(
                ""
            )

        logger.log(
            SidewalkLogLevel.INFO,
            "Start scan with nameFilter=$nameFilter, endpointIdFilter=$endpointIdFilter, smsnFilter=$smsnFilter"
        )

        // Order matters here. Parse errors must be dropped before SuccessFlow, which throws on any
        // failure. Matching reads PeripheralDevice fields, so it needs the auth stage's output.
        // Deduplication comes last so that only devices that passed the filters enter seenDevices.
        return accessoryScanner.scan(scanFilters, scanSettings)
            .let { upstream -> ResultFlow(upstream) }
            .let { upstream -> SuccessFlow(upstream) }
            .let { upstream -> AuthSyncFlow(upstream) }
            .let { upstream -> FilteredFlow(upstream, nameFilter, endpointIdFilter, smsnFilter, filterType) }
            .let { upstream -> DistinctFlow(upstream, seenDevices) }
    }

    private class ResultFlow(private val upstream: Flow<SidewalkResult<ScannedDevice>>) :
        Flow<SidewalkResult<ScannedDevice>> {
        override suspend fun collect(collector: FlowCollector<SidewalkResult<ScannedDevice>>) {
            return upstream.collect(ResultFlowCollector(collector))
        }

        private class ResultFlowCollector(
            private val downstream: FlowCollector<SidewalkResult<ScannedDevice>>
        ) :
            FlowCollector<SidewalkResult<ScannedDevice>> {
            override suspend fun emit(value: SidewalkResult<ScannedDevice>) {
                // Only a Failure carrying BeaconParseError is dropped. Successes and every other
                // failure are passed downstream.
                if (value is SidewalkResult.Failure && value.exception is AccessoryError.BeaconParseError) {
                    // skip BeaconParseError so that scanning goes on
                } else {
                    downstream.emit(value)
                }
            }
        }
    }

    private class SuccessFlow(private val upstream: Flow<SidewalkResult<ScannedDevice>>) :
        Flow<ScannedDevice> {
        override suspend fun collect(collector: FlowCollector<ScannedDevice>) {
            return upstream.collect(SuccessFlowCollector(collector))
        }

        private class SuccessFlowCollector(private val downstream: FlowCollector<ScannedDevice>) :
            FlowCollector<SidewalkResult<ScannedDevice>> {
            override suspend fun emit(value: SidewalkResult<ScannedDevice>) {
                when (value) {
                    is SidewalkResult.Success -> {
                        downstream.emit(value.value)
                    }
                    is SidewalkResult.Failure -> {
                        // Rethrowing here ends collection of the whole pipeline. If a Failure has
                        // a null exception, the !! throws NullPointerException instead.
                        throw value.exception!!
                    }
                }
            }
        }
    }

    private inner class AuthSyncFlow(private val upstream: Flow<ScannedDevice>) :
        Flow<PeripheralDevice> {
        override suspend fun collect(collector: FlowCollector<PeripheralDevice>) {
            return upstream.collect(AuthSyncFlowCollector(collector))
        }

        private inner class AuthSyncFlowCollector(
            private val downstream: FlowCollector<PeripheralDevice>
        ) : FlowCollector<ScannedDevice> {
            override suspend fun emit(value: ScannedDevice) {
                val rawBeacon = value.rawBeacon
                // An AuthMaterialError drops only this device and scanning goes on; any other exception
                // ends the flow.
                val device = try {
                    // The lookup uses only the beacon's frame indicator and tx id, with endPointId
                    // passed as null.
                    val authMaterial = authMaterialsSyncer.resolveFrameValue(
                        frameIndicator = rawBeacon.frameIndicator,
                        txUuid = rawBeacon.txId,
                        endPointId = null
                    )

                    PeripheralDevice(
                        name = value.name,
                        rssi = value.rssi,
                        bluetoothDevice = value.bluetoothDevice,
                        rawBeacon = rawBeacon,
                        authMaterial = authMaterial
                    )
                } catch (e: AuthMaterialError) {
                    logger.log(
                        SidewalkLogLevel.INFO,
                        "AuthMaterial Sync failed and ignore it, error=$e"
                    )
                    null
                }
                // A null device means the auth lookup failed with AuthMaterialError, so nothing is
                // emitted for this report.
                if (device != null) {
                    downstream.emit(device)
                }
            }
        }
    }

    private inner class FilteredFlow(
        private val upstream: Flow<PeripheralDevice>,
        private val nameFilter: String,
        private val endpointIdFilter: String,
        private val smsnFilter: String,
        private val filterType: FilterType
    ) : Flow<PeripheralDevice> {
        override suspend fun collect(collector: FlowCollector<PeripheralDevice>) {
            return upstream.collect(FilteredFlowCollector(collector))
        }

        private inner class FilteredFlowCollector(
            private val downstream: FlowCollector<PeripheralDevice>
        ) : FlowCollector<PeripheralDevice> {
            override suspend fun emit(value: PeripheralDevice) {
                logger.log(SidewalkLogLevel.DEBUG, "Founded peripheral device=$value")

                // The name comparison is exact and case-sensitive, unlike the endpoint id and SMSN
                // checks, which ignore case.
                val matchesName = nameFilter.isEmpty() || nameFilter == value.name
                // The SMSN filter may match either the truncated or the full SMSN; null values are
                // left out of the comparison.
                val matchesSMSN = smsnFilter.isEmpty() || smsnFilter.equalsAnyIgnoreCase(listOfNotNull(value.truncatedSmsn, value.fullSmsn))
                // A null endpointId never equals a non-empty filter, so such a device fails this
                // check unless the filter is empty.
                val matchesEndpointId = endpointIdFilter.isEmpty() ||
                        endpointIdFilter.equals(value.endpointId, true)
                // An empty filter counts as a match for MATCH_ALL; MATCH_ONE needs one non-empty
                // filter that matches.
                val matchesFilter = if (filterType == FilterType.MATCH_ALL) {
                    matchesName && matchesEndpointId && matchesSMSN
                } else {
                    (nameFilter.isNotEmpty() && matchesName) ||
                            (endpointIdFilter.isNotEmpty() && matchesEndpointId) ||
                            (smsnFilter.isNotEmpty() && matchesSMSN)
                }
                if (matchesFilter) {
                    downstream.emit(value)
                }
            }
        }
    }

    /**
     * The set is passed in from scan rather than created in collect, so it persists across
     * collections of the same returned flow.
     */
    private class DistinctFlow(
        private val upstream: Flow<PeripheralDevice>,
        private val distinctSet: MutableSet<PeripheralDevice>
    ) :
        Flow<PeripheralDevice> {
        override suspend fun collect(collector: FlowCollector<PeripheralDevice>) {
            return upstream.collect(DistinctFlowCollector(collector, distinctSet))
        }

        private class DistinctFlowCollector(
            private val downstream: FlowCollector<PeripheralDevice>,
            private val distinctSet: MutableSet<PeripheralDevice>
        ) :
            FlowCollector<PeripheralDevice> {
            override suspend fun emit(value: PeripheralDevice) {
                // Whether two reports count as the same device depends on PeripheralDevice's
                // equals and hashCode.
                val seenBefore = distinctSet.contains(value)
                distinctSet.add(value)
                if (!seenBefore) {
                    downstream.emit(value)
                }
            }
        }
    }

    /**
     * The service UUID is always required. The device name is added as an exact platform-level
     * match only when nameFilter is non-empty, so an empty string gives a UUID-only filter.
     */
    fun buildScanFilter(nameFilter: String): ScanFilter {
        return ScanFilter.Builder().apply {
            if (nameFilter.isNotEmpty()) setDeviceName(nameFilter)
            setServiceUuid(ParcelUuid(AlexaUuids.shortServiceUuid))
        }.build()
    }
}
