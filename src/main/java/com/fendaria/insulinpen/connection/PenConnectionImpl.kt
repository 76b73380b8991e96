/*
 * Declares the contract for the pen connection layer. It holds one manager per manufacturer and
 * the registered controllers keyed by string. Two channels publish lists of discovered devices and
 * snapshots of the registered map. Scans and connections are started per call with a timeout, and
 * their progress is queried per manufacturer.
 */
package com.fendaria.insulinpen.connection

import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.manager.PenManagerImpl
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import kotlinx.coroutines.channels.Channel

interface PenConnectionImpl {
    var managers: MutableMap<InsulinPenManufacturer, PenManagerImpl>
    var registeredDevices: MutableMap<String, BasePenControllerImpl>
    var discoveredDevicesChannel: Channel<List<InsulinPenDiscoveredDevice>>
    var registeredDevicesChannel: Channel<Map<String, BasePenControllerImpl>>
    fun scanBy(manufacturer: InsulinPenManufacturer, hrid: String, timeout: Double)
    fun connect(discoveredDevice: InsulinPenDiscoveredDevice, syncOnConnect: Boolean, timeout: Double)
    fun isScanning(manufacturer: InsulinPenManufacturer): Boolean
    fun isConnecting(manufacturer: InsulinPenManufacturer): Boolean
}
