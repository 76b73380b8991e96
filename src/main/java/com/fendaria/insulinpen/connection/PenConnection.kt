package com.fendaria.insulinpen.connection

import android.content.Context
import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.controller.uniqueIdentifier
import com.fendaria.insulinpen.manager.PenManagerFactory
import com.fendaria.insulinpen.manager.PenManagerImpl
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch

/**
 * Responsible for establishing a connection with an Insulin Pen.
 *
 * Implements [PenConnectionImpl].
 *
 * @constructor Create a [PenManagerImpl] for each [InsulinPenManufacturer] using the [PenManagerFactory].
 *
 * @property managers A map of the [InsulinPenManufacturer] to its responsible [PenManagerImpl].
 * @see PenManagerImpl
 * @property registeredDevices A map of device unique identifiers to their [BasePenControllerImpl].
 * @property discoveredDevicesChannel A channel that sends a list of all devices that were discovered.
 * @property registeredDevicesChannel A channel that sends a map of all devices that are currently registered.
 */
public class PenConnection(context: Context) : PenConnectionImpl {
    override var managers: MutableMap<InsulinPenManufacturer, PenManagerImpl> =
        PenManagerFactory(context).createAll().toMutableMap()

    /**
     * Concurrent, as each manager's loop writes it from an IO thread while consumers read it.
     */
    override var registeredDevices: MutableMap<String, BasePenControllerImpl> = ConcurrentHashMap()

    /**
     * Channel() is unbuffered (rendezvous), so each send waits until a consumer receives it.
     */
    override var discoveredDevicesChannel = Channel<List<InsulinPenDiscoveredDevice>>()

    override var registeredDevicesChannel = Channel<Map<String, BasePenControllerImpl>>()

    init {
        for ((_, manager) in managers) {
            // One forwarding loop per manager. It ends only when that manager's channel closes.
            // Lists from all managers are merged into one channel.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    while (true) {
                        val discoveredDevices = manager.discoveredDevicesChannel.receive()
                        discoveredDevicesChannel.send(discoveredDevices)
                    }
                } catch (ex: ClosedReceiveChannelException) {
                    // Stop forwarding once the manager's channel is closed.
                }
            }
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    while (true) {
                        val connectedDevices = manager.registeredDevicesChannel.receive()
                        // The list holds all of this manager's devices, so its earlier entries go
                        // first; those of the other managers stay.
                        registeredDevices.values.removeAll { it.info.manufacturerName == manager.manufacturer }
                        for (connectedDevice in connectedDevices)
                            // Keyed by uniqueIdentifier, so a device reported again replaces its
                            // earlier entry.
                            registeredDevices[connectedDevice.uniqueIdentifier()] = connectedDevice
                        // Sends the shared registeredDevices map itself, holding devices from
                        // every manager, not just this batch.
                        registeredDevicesChannel.send(registeredDevices)
                    }
                } catch (ex: ClosedReceiveChannelException) {
                    // Stop forwarding once the manager's channel is closed.
                }
            }
        }
    }

    override fun scanBy(
        manufacturer: InsulinPenManufacturer,
        hrid: String,
        timeout: Double
    ) {
        // A manufacturer with no manager is ignored silently; no scan starts.
        val manager = managers[manufacturer] ?: return
        manager.startScan(hrid, timeout)
    }

    override fun connect(
        discoveredDevice: InsulinPenDiscoveredDevice,
        syncOnConnect: Boolean,
        timeout: Double
    ) {
        // The manager is chosen by the discovered device's manufacturer; an unknown one makes this
        // a no-op.
        val manager = managers[discoveredDevice.manufacturer] ?: return
        manager.connect(discoveredDevice, syncOnConnect, timeout)
    }

    override fun isScanning(manufacturer: InsulinPenManufacturer): Boolean {
        // No manager for the manufacturer reads as not scanning.
        val manager = managers[manufacturer] ?: return false
        return manager.isScanning()
    }

    override fun isConnecting(manufacturer: InsulinPenManufacturer): Boolean {
        val manager = managers[manufacturer] ?: return false
        return manager.isConnecting()
    }
}
