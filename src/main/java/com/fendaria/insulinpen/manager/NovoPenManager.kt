package com.fendaria.insulinpen.manager

import android.content.Context

import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.controller.NovoPenController
import com.fendaria.insulinpen.controller.uniqueIdentifier
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import com.novonordisk.digitalhealth.dialoqsdk.DialoqSdk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import kotlin.concurrent.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class NovoPenManager(val context: Context): NovoPenManagerImpl {

    /**
     * Channel() is a rendezvous channel: each send suspends until a receiver takes the list, so
     * something must collect from it.
     */
    override var registeredDevicesChannel: Channel<List<BasePenControllerImpl>> = Channel()
    override var discoveredDevicesChannel: Channel<List<InsulinPenDiscoveredDevice>> = Channel()
    /**
     * Always Novo; PenManagerFactory uses this value as this manager's map key.
     */
    override var manufacturer: InsulinPenManufacturer = manufacturer()

    private var scanDisposable: Disposable? = null
    private var connectionDisposable: Disposable? = null
    private var registeredDevices: MutableMap<String, BasePenControllerImpl> = mutableMapOf()
    private var discoveredDevices: MutableList<InsulinPenDiscoveredDevice> = mutableListOf()

    override fun startScan(hrid: String, timeout: Double) {
        // Publish an empty list now and what was found once the timeout or stopScan ends the scan;
        // an earlier scan is stopped first
        discoveredDevices.clear()
        sendDiscoveredDevices()
        stopScan()
        scanDisposable = DialoqSdk.scan(hrid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { sendDiscoveredDevices() }
            .distinct { it.hrid }
            .subscribe({ discoveredDevices.add(InsulinPenDiscoveredDevice(manufacturer, it.name, it.hrid)) }, {})
        // The timeout stops this scan, not a later one, and then ends the timer's thread
        val scan = scanDisposable
        val timer = Timer("startScan", false)
        timer.schedule((timeout * 1000).toLong()) { scan?.dispose(); timer.cancel() }
    }

    override fun stopScan() {
        scanDisposable?.dispose()
    }

    override fun connect(
        discoveredDevice: InsulinPenDiscoveredDevice,
        syncOnConnect: Boolean,
        timeout: Double
    ) {
        // A pen that is not in range fails to register; errors are ignored and nothing is published
        connectionDisposable = DialoqSdk.register(discoveredDevice.uuid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val controller = NovoPenController(it)
                registeredDevices[controller.uniqueIdentifier()] = controller
                sendRegisteredDevices()
                if (syncOnConnect) controller.synchronize()
            }, {})
        val attempt = connectionDisposable
        val timer = Timer("connect", false)
        timer.schedule((timeout * 1000).toLong()) { attempt?.dispose(); timer.cancel() }
    }

    override fun remove(device: BasePenControllerImpl) {
        registeredDevices.remove(device.uniqueIdentifier())
        sendRegisteredDevices()
    }

    // A subscription is disposed once it ends, by itself, by stopScan or by the timeout
    override fun isScanning(): Boolean = scanDisposable?.isDisposed == false

    override fun isConnecting(): Boolean = connectionDisposable?.isDisposed == false

    // Sent from a coroutine, as the channels are rendezvous and the caller must not block
    private fun sendDiscoveredDevices() {
        val devices = discoveredDevices.toList()
        CoroutineScope(Dispatchers.IO).launch { discoveredDevicesChannel.send(devices) }
    }

    private fun sendRegisteredDevices() {
        val devices = registeredDevices.values.toList()
        CoroutineScope(Dispatchers.IO).launch { registeredDevicesChannel.send(devices) }
    }

    private fun manufacturer(): InsulinPenManufacturer {
        return InsulinPenManufacturer.Novo
    }
}
