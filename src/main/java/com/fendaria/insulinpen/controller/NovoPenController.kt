/*
 * Wraps a registered Novo Dialoq device as a pen controller. Construction copies its identity and
 * device information into InsulinPenInfo, using hrid as UUID and modelName as modelNumber. Unlike
 * the Lilly controller, synchronize() does no connection check. It reads doses on the io
 * scheduler, observes them on the main thread and forwards them on insulinDosesChannel from an IO
 * coroutine.
 */
package com.fendaria.insulinpen.controller

import android.util.Log
import com.fendaria.insulinpen.models.InsulinPenDose
import com.fendaria.insulinpen.models.InsulinPenInfo
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import com.novonordisk.digitalhealth.dialoqsdk.RegisteredDialoqDevice
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.Date

class NovoPenController(override val novoDevice: RegisteredDialoqDevice) : NovoPenControllerImpl {
    /**
     * Rendezvous channel: each send waits until a collector takes the list.
     */
    override var insulinDosesChannel: Channel<List<InsulinPenDose>> = Channel()
    override var info: InsulinPenInfo

    init {
        // lastSync is the construction time; synchronize() does not update info.
        info =  InsulinPenInfo(
            UUID = novoDevice.hrid,
            name = novoDevice.name,
            manufacturerName = InsulinPenManufacturer.Novo,
            lastSync = Date(),
            softwareRevision = novoDevice.registeredDialoqDeviceInformation.softwareRevision,
            serialNumber = novoDevice.registeredDialoqDeviceInformation.serialNumber,
            modelNumber = novoDevice.registeredDialoqDeviceInformation.modelName,
            hardwareRevision = novoDevice.registeredDialoqDeviceInformation.hardwareRevision,
            firmwareRevision = novoDevice.registeredDialoqDeviceInformation.firmwareRevision
        )
    }

    /**
     * Reads the pen's doses and delivers them on insulinDosesChannel, or logs the error message.
     */
    override fun synchronize() {
        novoDevice.retrieveDoses()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { doses -> CoroutineScope(Dispatchers.IO).launch { insulinDosesChannel.send(doses.map { InsulinPenDose(it.id) }) } },
                { Log.v("FENDARIA", "retrieveDosesError: ${it.message}") }
            )
    }
}
