// Stand-in for Sidewalk end devices on the BLE side (a device is not rebuilt, see README). It rides on
// Robolectric's Bluetooth shadows: each SimDevice is advertised through ShadowBluetoothLeScanner (service
// 0xFE03 and the beacon in manufacturer data), and a GATT connection to it gets the FE03 service with the
// write and notify characteristics; what the app writes is reassembled from the packet framing and handed
// to the device's frame handler, whose answers go back as notifications. Nothing here is the library's code.
package stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

object BleDeviceStandIn {
    val SERVICE: UUID = UUID.fromString("0000FE03-0000-1000-8000-00805F9B34FB")
    val RX: UUID = UUID.fromString("74F996C9-7D6C-4D58-9232-0427AB61C53C")
    val TX: UUID = UUID.fromString("B32E83C0-FECE-47C1-9015-53B7E7F0D2FE")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    /** One packet per notification: ATT MTU 23 less 3. */
    const val FRAGMENT = 20
    const val TRANSACTION = 4096

    /** What a device does with each frame the app writes; set by the protocol part of the stand-in. */
    @Volatile var frameHandler: (DeviceLink, ByteArray) -> Unit = { _, _ -> }
    /** Prints every frame each way when the system property stubs.trace is set. */
    val trace = System.getProperty("stubs.trace") != null
    /** Open links by device SMSN. */
    val links = java.util.concurrent.ConcurrentHashMap<String, DeviceLink>()

    private val adapter: BluetoothAdapter
        get() = ApplicationProvider.getApplicationContext<Application>()
            .getSystemService(BluetoothManager::class.java)!!.adapter

    /** Grants the Bluetooth and location permissions an app holds and switches Bluetooth on or off. */
    fun power(on: Boolean) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        shadowOf(adapter).setEnabled(on)
        shadowOf(adapter).setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
    }

    /** Adds the device to the world and starts advertising it. */
    fun add(device: SimDevice): SimDevice {
        SimWorld.devices.add(device)
        advertise(device)
        return device
    }

    /** (Re)publishes the device's advertisement, replacing the one it sent before. */
    fun advertise(device: SimDevice) {
        val remote = adapter.getRemoteDevice(device.address)
        Shadow.extract<ShadowBluetoothDevice>(remote).apply {
            setName(device.name)
            setGattConnectionInterceptor { gatt -> attach(device, gatt) }
        }
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        @Suppress("UNCHECKED_CAST")
        val results = ShadowBluetoothLeScanner::class.java.getDeclaredField("scanResults")
            .apply { isAccessible = true }.get(scanner) as MutableSet<ScanResult>
        results.removeIf { it.device.address == device.address }
        // The RSSI is fixed at -60 for every advertisement, where a real scan reports the measured
        // signal strength.
        val result = ScanResult(remote, ScanRecord.parseFromBytes(advertisement(device)), -60, System.nanoTime())
        scanner.addScanResult(result)
        // Scans already running hear the advertisement too, as they would on air.
        scanner.activeScans.filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Flags, the 16-bit service UUID 0xFE03, the beacon as manufacturer data (id 0xFE03), the local name. */
    fun advertisement(device: SimDevice): ByteArray {
        val mode = when {
            device.oobe -> 1
            device.wantsTimeSync -> 3
            else -> 0
        }
        val txId = SimDevice.unhex(device.txId)
        val beacon = byteArrayOf(
            (1 shl 4 or 4).toByte(),            // ASL format, message type 4
            (2 shl 6 or (mode shl 4) or 1).toByte(), // battery normal, device mode, counter-based frame
            0,                                  // flags
            txId.size.toByte(),
        ) + txId
        val name = device.name.toByteArray()
        return byteArrayOf(2, 1, 6, 3, 3, 0x03, 0xFE.toByte()) +
            byteArrayOf((3 + beacon.size).toByte(), 0xFF.toByte(), 0x03, 0xFE.toByte()) + beacon +
            byteArrayOf((1 + name.size).toByte(), 9) + name
    }

    private fun attach(device: SimDevice, gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val tx = BluetoothGattCharacteristic(
            TX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        val link = DeviceLink(device, gatt, shadow.gattCallback, rx)
        shadow.setGattCallback(link)
        links[device.smsn] = link
        main.post { shadow.notifyConnection(device.address) }
    }

    internal val main by lazy { Handler(Looper.getMainLooper()) }
}

/** One GATT link between the app and a simulated device: reassembles writes, sends notifications. */
class DeviceLink(
    val device: SimDevice,
    private val gatt: BluetoothGatt,
    private val app: BluetoothGattCallback,
    private val rx: BluetoothGattCharacteristic,
) : BluetoothGattCallback() {
    private var frame: ByteArrayOutputStream? = null
    private var total = 0
    @Volatile var connected = true
    /** Per-link state the protocol part keeps (session keys, sequence numbers...). */
    val state = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /** Sends one frame as one transaction: a first packet and as many continuation packets as needed. */
    fun send(payload: ByteArray) {
        if (BleDeviceStandIn.trace) println("device ${device.name} -> ${SimDevice.hex(payload)}")
        val packets = mutableListOf<ByteArray>()
        var offset = minOf(payload.size, BleDeviceStandIn.FRAGMENT - 6)
        packets += byteArrayOf(0, 0, 0, (payload.size shr 8).toByte(), payload.size.toByte(), offset.toByte()) +
            payload.copyOfRange(0, offset)
        var seq = 1
        while (offset < payload.size) {
            val n = minOf(payload.size - offset, BleDeviceStandIn.FRAGMENT - 3)
            val type = if (offset + n == payload.size) 2 else 1
            packets += byteArrayOf(0, ((seq++ and 0xF) shl 4 or (type shl 2)).toByte(), n.toByte()) +
                payload.copyOfRange(offset, offset + n)
            offset += n
        }
        packets.forEach(::notifyRaw)
    }

    /** Sends bytes as one notification, outside the packet framing. */
    fun notifyRaw(bytes: ByteArray) {
        BleDeviceStandIn.main.post {
            // Notifications go out whether or not the app has enabled them through the CCCD; a BLE
            // server sends notifications only after the client has written that descriptor.
            if (connected) app.onCharacteristicChanged(gatt, rx, bytes)
        }
    }

    private fun receive(packet: ByteArray) {
        if (packet.size < 3) return
        val type = (packet[1].toInt() shr 2) and 3
        if (type == 0) {
            total = ((packet[3].toInt() and 0xFF) shl 8) or (packet[4].toInt() and 0xFF)
            frame = ByteArrayOutputStream().apply { write(packet, 6, packet[5].toInt() and 0xFF) }
        } else {
            frame?.write(packet, 3, packet[2].toInt() and 0xFF)
        }
        val current = frame ?: return
        if (current.size() >= total) {
            frame = null
            if (BleDeviceStandIn.trace) println("device ${device.name} <- ${SimDevice.hex(current.toByteArray())}")
            BleDeviceStandIn.frameHandler(this, current.toByteArray())
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        @Suppress("DEPRECATION") val bytes = characteristic.value.copyOf()
        app.onCharacteristicWrite(gatt, characteristic, status)
        if (characteristic.uuid == BleDeviceStandIn.TX) receive(bytes)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        app.onDescriptorWrite(gatt, descriptor, status)
        @Suppress("DEPRECATION") val value = descriptor.value
        if (descriptor.uuid == BleDeviceStandIn.CCCD && value != null && value.isNotEmpty() && value[0].toInt() != 0) {
            val f = BleDeviceStandIn.FRAGMENT
            val t = BleDeviceStandIn.TRANSACTION
            notifyRaw(byteArrayOf(0xFE.toByte(), 0x03, 0x03, 0x00, (f shr 8).toByte(), f.toByte(), (t shr 8).toByte(), t.toByte()))
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false
            BleDeviceStandIn.links.remove(device.smsn, this)
        }
        app.onConnectionStateChange(gatt, status, newState)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
    override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)
    override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)
    override fun onServiceChanged(gatt: BluetoothGatt) = app.onServiceChanged(gatt)
}
