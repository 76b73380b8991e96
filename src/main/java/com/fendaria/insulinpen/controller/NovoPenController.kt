package com.fendaria.insulinpen.controller

import com.fendaria.insulinpen.models.InsulinPenDose
import com.fendaria.insulinpen.models.InsulinPenInfo
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import com.novonordisk.digitalhealth.dialoqsdk.RegisteredDialoqDevice
import kotlinx.coroutines.channels.Channel
import java.util.Date

/**
 * Unlike the transmitter-backed controller, construction starts no device I/O and only copies
 * device fields into info.
 */
class NovoPenController(override val novoDevice: RegisteredDialoqDevice) : NovoPenControllerImpl {
    override var insulinDosesChannel: Channel<List<InsulinPenDose>> = Channel()
    override var info: InsulinPenInfo

    init {
        // id is the device hrid rather than a MAC address, and modelNumber is filled from
        // modelName.
        info =  InsulinPenInfo(
            id = novoDevice.hrid,
            name = novoDevice.name,
            manufacturer = InsulinPenManufacturer.Novo,
            added = Date(),
            softwareRevision = novoDevice.registeredDialoqDeviceInformation.softwareRevision,
            serialNumber = novoDevice.registeredDialoqDeviceInformation.serialNumber,
            modelNumber = novoDevice.registeredDialoqDeviceInformation.modelName,
            hardwareRevision = novoDevice.registeredDialoqDeviceInformation.hardwareRevision,
            firmwareRevision = novoDevice.registeredDialoqDeviceInformation.firmwareRevision
        )
    }

    override fun synchronize() {
        TODO("Not yet implemented")
    }
}
