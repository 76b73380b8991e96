// Stand-in for a Tempo pen with its smart button, a device that can't be had here. It holds what the
// pen answers over Bluetooth; the example and the tests put pens in range through TempoPen.inRange.
package com.lilly.ddcs.lillydevice.insulin

import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.Timeout
import io.reactivex.Observable
import java.util.concurrent.CopyOnWriteArrayList

class TempoPen(
    private val name: String,
    private val macAddress: String,
    val deviceInformation: DeviceInformation,
    val batteryLevel: Int,
    val doseIds: List<String>,
) : RxBleDevice {
    var state = RxBleConnection.RxBleConnectionState.DISCONNECTED

    override fun getName(): String = name
    override fun getMacAddress(): String = macAddress
    override fun getConnectionState(): RxBleConnection.RxBleConnectionState = state
    /**
     * Emits the current state once and completes, unlike RxAndroidBle, whose stream keeps emitting
     * changes.
     */
    override fun observeConnectionStateChanges(): Observable<RxBleConnection.RxBleConnectionState> = Observable.just(state)
    /**
     * Throws, where RxAndroidBle opens a GATT connection.
     */
    override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> = noRadio()
    override fun establishConnection(autoConnect: Boolean, timeout: Timeout): Observable<RxBleConnection> = noRadio()
    override fun getBluetoothDevice(): BluetoothDevice = noRadio()

    private fun noRadio(): Nothing = throw UnsupportedOperationException("a stand-in pen has no Bluetooth radio")

    companion object {
        val inRange: MutableList<TempoPen> = CopyOnWriteArrayList()
    }
}
