package com.fendaria.insulinpen.manager

import android.content.Context

import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer

import kotlinx.coroutines.channels.Channel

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

    override fun startScan(hrid: String, timeout: Double) {
        TODO("Not yet implemented")
    }

    override fun stopScan() {
        TODO("Not yet implemented")
    }

    override fun connect(
        discoveredDevice: InsulinPenDiscoveredDevice,
        syncOnConnect: Boolean,
        timeout: Double
    ) {
        TODO("Not yet implemented")
    }

    override fun remove(device: BasePenControllerImpl) {
        TODO("Not yet implemented")
    }

    override fun isScanning(): Boolean {
        TODO("Not yet implemented")
    }

    override fun isConnecting(): Boolean {
        TODO("Not yet implemented")
    }

    private fun manufacturer(): InsulinPenManufacturer {
        return InsulinPenManufacturer.Novo
    }
}
