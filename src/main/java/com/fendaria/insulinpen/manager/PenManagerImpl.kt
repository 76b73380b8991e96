/*
 * Per-manufacturer pen manager contract: scans and connections run in the background and report
 * through the two channels as full device lists, not through return values.
 */
package com.fendaria.insulinpen.manager

import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer

import kotlinx.coroutines.channels.Channel

interface PenManagerImpl {
    var registeredDevicesChannel: Channel<List<BasePenControllerImpl>>

    var discoveredDevicesChannel: Channel<List<InsulinPenDiscoveredDevice>>

    var manufacturer: InsulinPenManufacturer

    fun startScan(hrid: String, timeout: Double)

    fun stopScan()

    /**
     * Because timeout has no default, skipping syncOnConnect requires naming timeout.
     */
    fun connect(discoveredDevice: InsulinPenDiscoveredDevice, syncOnConnect: Boolean = false, timeout: Double)

    fun remove(device: BasePenControllerImpl)

    fun isScanning(): Boolean

    fun isConnecting(): Boolean
}
