/*
 * Declares the contract for a mediator that keeps registered pen controllers keyed by string,
 * exposes channels carrying discovered-device lists and registered-device maps, and passes
 * scanning, connecting and status queries through per manufacturer.
 */
package com.fendaria.insulinpen.mediator

import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import kotlinx.coroutines.channels.Channel

public interface InsulinPenMediatorImpl {
    var registeredDevices: MutableMap<String, BasePenControllerImpl>

    var discoveredDevicesChannel: Channel<List<InsulinPenDiscoveredDevice>>
    var registeredDevicesChannel: Channel<Map<String, BasePenControllerImpl>>

    fun addNew(device: BasePenControllerImpl)
    fun remove(device: BasePenControllerImpl)

    /**
     * Kotlin forbids overrides from redeclaring default arguments, so these defaults, and those on
     * connect, apply to every implementation; timeout defaults to 30.0.
     */
    fun startScanBy(manufacturer: InsulinPenManufacturer, hrid: String = "", timeout: Double = 30.0)

    fun connect(discoveredDevice: InsulinPenDiscoveredDevice, syncOnConnect: Boolean = false, timeout: Double = 30.0)

    fun isScanning(manufacturer: InsulinPenManufacturer): Boolean
    fun isConnecting(manufacturer: InsulinPenManufacturer): Boolean
}
