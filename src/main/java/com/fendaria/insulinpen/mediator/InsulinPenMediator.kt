package com.fendaria.insulinpen.mediator

import android.content.Context
import com.fendaria.insulinpen.connection.PenConnection
import com.fendaria.insulinpen.connection.PenConnectionImpl
import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.controller.uniqueIdentifier
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * Relays the pen connection's discovered and registered device updates upstream and passes scan
 * and connect calls to it.
 */
public class InsulinPenMediator(public val context: Context) : InsulinPenMediatorImpl {
    override var registeredDevices: MutableMap<String, BasePenControllerImpl> = mutableMapOf()
    override var discoveredDevicesChannel: Channel<List<InsulinPenDiscoveredDevice>> = Channel()
    override var registeredDevicesChannel: Channel<Map<String,BasePenControllerImpl>> = Channel()
    /**
     * Must stay above both init blocks, because initializers run in declaration order and the
     * relay loops read it.
     */
    private var penConnection: PenConnectionImpl = PenConnection(context)

    init {
        // The scope is not kept, so this loop stops only when the downstream channel closes.
        CoroutineScope(Dispatchers.IO).launch {
            // Listen on the Pen Connection's discoveredDevices Channel for updates from downstream
            try {
                while (true) {
                    // Channel() is unbuffered, so each send waits for an upstream receiver and
                    // holds back the next downstream receive.
                    discoveredDevicesChannel.send(penConnection.discoveredDevicesChannel.receive())
                }
            } catch (e: ClosedReceiveChannelException) {
                // Downstream channel closed; stop forwarding
            }
        }
    }

    init {
        CoroutineScope(Dispatchers.IO).launch {
            // Listen on the Pen Connection's registeredDevices Channel for updates from downstream
            try {
                while (true) {
                    // Entries are only added here and dropped by remove(), so a device added by
                    // hand stays in registeredDevices.
                    penConnection.registeredDevicesChannel.receive().let {
                        // Each time the registeredDevices connection map updates, register those devices w/ mediator
                        for (device in it) { addNew(device.value) }
                        // At the resolution of this loop, send registered devices up stream/mediator
                        registeredDevicesChannel.send(it)
                    }
                }
            } catch (e: ClosedReceiveChannelException) {
                // Downstream channel closed; stop forwarding
            }
        }
    }

    override fun addNew(device: BasePenControllerImpl) {
        // A second device with the same identifier replaces the earlier entry.
        registeredDevices[device.uniqueIdentifier()] = device
    }

    override fun remove(device: BasePenControllerImpl) {
        // The lookup yields null for an unknown manufacturer, so nothing is removed.
        val manager = penConnection.managers[device.info.manufacturerName]
        // The manufacturer's manager, if any, handles the removal
        manager?.remove(device)
        registeredDevices.remove(device.uniqueIdentifier())
    }

    override fun isScanning(manufacturer: InsulinPenManufacturer): Boolean = penConnection.isScanning(manufacturer)
    override fun isConnecting(manufacturer: InsulinPenManufacturer): Boolean = penConnection.isConnecting(manufacturer)

    override fun startScanBy(manufacturer: InsulinPenManufacturer, hrid: String, timeout: Double) =
        penConnection.scanBy(manufacturer, hrid, timeout)

    override fun connect(discoveredDevice: InsulinPenDiscoveredDevice, syncOnConnect: Boolean, timeout: Double) =
        penConnection.connect(discoveredDevice, syncOnConnect, timeout)
}
