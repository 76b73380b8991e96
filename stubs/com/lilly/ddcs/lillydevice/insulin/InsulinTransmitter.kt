// Stand-in for Lilly's Tempo Smart Button SDK, which no registry serves. It does the SDK's work on the
// stand-in pens of TempoPen.inRange instead of on Bluetooth hardware.
package com.lilly.ddcs.lillydevice.insulin

import android.content.Context
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.IsConnectable
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

class DeviceInformation(
    val softwareRevision: String,
    val serialNumber: String,
    val modelNumber: String,
    val hardwareRevision: String,
    val firmwareRevision: String,
)

class BatteryLevel(val batteryLevel: Int)

class InsulinDose(val id: String)

class InsulinDoses(val insulinDoseList: List<InsulinDose>)

/** A transmitter that connect() binds to one pen; the reads answer from that pen while it is connected. */
abstract class InsulinTransmitter(private val context: Context) {
    lateinit var bleDevice: RxBleDevice
    lateinit var deviceInformation: DeviceInformation
    val deviceMacAddress: String get() = bleDevice.macAddress

    /** Emits true once the pen is connected and its device information read; fails if it is not in range. */
    fun connect(bleDevice: RxBleDevice): Single<Boolean> =
        Single.timer(CONNECTION_TIME_MS, TimeUnit.MILLISECONDS).map {
            val pen = TempoPen.inRange.firstOrNull { it.macAddress == bleDevice.macAddress }
                ?: error("${bleDevice.macAddress} is not in range")
            pen.state = RxBleConnectionState.CONNECTED
            this.bleDevice = pen
            deviceInformation = pen.deviceInformation
            true
        }

    /** Remembers the bound pen across restarts. */
    fun saveState() {
        context.getSharedPreferences("TempoSmartButton", Context.MODE_PRIVATE).edit()
            .putString("deviceMacAddress", deviceMacAddress).apply()
    }

    fun retrieveBatteryLevel(): Single<BatteryLevel> = Single.fromCallable { BatteryLevel(connectedPen().batteryLevel) }

    fun retrieveAllInsulinDoses(): Single<InsulinDoses> =
        Single.fromCallable { InsulinDoses(connectedPen().doseIds.map { InsulinDose(it) }) }

    private fun connectedPen(): TempoPen {
        val pen = bleDevice as TempoPen
        check(pen.state == RxBleConnectionState.CONNECTED && pen in TempoPen.inRange) { "$deviceMacAddress is not connected" }
        return pen
    }

    companion object {
        const val CONNECTION_TIME_MS = 200L
    }
}

class TempoSmartButton(context: Context) : InsulinTransmitter(context) {
    /** Runs until disposed, emitting a ScanResult for each pen in range at every advertising interval. */
    fun scan(): Observable<ScanResult> =
        Observable.interval(ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .flatMapIterable { TempoPen.inRange }
            .map { ScanResult(it, 0, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null, IsConnectable.CONNECTABLE) }

    companion object {
        const val ADVERTISING_INTERVAL_MS = 100L
    }
}
