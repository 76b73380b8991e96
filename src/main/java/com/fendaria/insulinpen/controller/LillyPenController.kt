/*
 * Wraps a Lilly InsulinTransmitter as a pen controller. Construction copies the device's address
 * and device information into InsulinPenInfo and logs a one-off battery read. synchronize() checks
 * the BLE connection state and connects first when the device is neither connecting nor connected.
 * It then requests all doses. The doses are reduced to InsulinPenDose by id and sent on
 * insulinDosesChannel from a coroutine. RxJava work runs on the io scheduler and results are
 * observed on the main thread.
 */
package com.fendaria.insulinpen.controller

import android.annotation.SuppressLint
import android.util.Log
import com.fendaria.insulinpen.models.InsulinPenDose
import com.fendaria.insulinpen.models.InsulinPenInfo
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import com.lilly.ddcs.lillydevice.insulin.InsulinTransmitter
import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The Disposables returned by the subscribe calls are discarded, and this annotation silences the
 * lint check for that.
 */
@SuppressLint("CheckResult")
class LillyPenController(override val tempoDevice: InsulinTransmitter) : LillyPenControllerImpl {
    /**
     * Channel() is a rendezvous channel, so each send suspends until some collector receives the
     * list.
     */
    override var insulinDosesChannel = Channel<List<InsulinPenDose>>()
    override var info: InsulinPenInfo

    init {
        // name uses !!, so construction throws if the BLE device reports no name; lastSync starts
        // as the moment this controller is built.
        info =  InsulinPenInfo(
            UUID = tempoDevice.deviceMacAddress,
            name = tempoDevice.bleDevice.name!!,
            manufacturerName = InsulinPenManufacturer.Lilly,
            lastSync = Date(),
            softwareRevision = tempoDevice.deviceInformation.softwareRevision,
            serialNumber = tempoDevice.deviceInformation.serialNumber,
            modelNumber = tempoDevice.deviceInformation.modelNumber,
            hardwareRevision = tempoDevice.deviceInformation.hardwareRevision,
            firmwareRevision = tempoDevice.deviceInformation.firmwareRevision
        )

        // The battery level is only logged; it is not stored in info, and this read happens once
        // per controller.
        tempoDevice.retrieveBatteryLevel()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { Log.v("FENDARIA", "batteryLevel: ${it.batteryLevel}")  },
                { Log.v("FENDARIA", "batteryLevelError: ${it.message}") }
            )
    }

    override fun synchronize() {
        tempoDevice?.let { device ->
            when (device.bleDevice.connectionState) {
                // Doses are requested directly while a connection is already being established
                RxBleConnection.RxBleConnectionState.CONNECTING,
                RxBleConnection.RxBleConnectionState.CONNECTED -> {
                    retrieveAllInsulinDoses(device)
                }
                else -> {
                    // If the connect fails, only the error is logged, no doses are requested and
                    // nothing is sent on the channel.
                    device.connect(device.bleDevice).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        {
                            Log.v("FENDARIA", "deviceConnect: $it")
                            retrieveAllInsulinDoses(device)
                        },
                        { Log.v("FENDARIA", "deviceConnectError: ${it.message}") }
                    )
                }
            }
        } ?: Log.v("FENDARIA", "Phycical device not connected")
    }

    /**
     * Each call sends a new request, logs the dose count or the error message, and delivers the
     * doses on insulinDosesChannel.
     */
    private fun retrieveAllInsulinDoses(device: InsulinTransmitter) {
        device.retrieveAllInsulinDoses()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.v("FENDARIA", "retrieveAllInsulinDoses: ${it.insulinDoseList.size}")
                    // Only each dose's id is carried over; any other fields of the SDK dose are
                    // dropped.
                    val doses = it.insulinDoseList.map { dose -> InsulinPenDose(dose.id) }
                    // The send runs in a fresh IO coroutine so a missing receiver cannot block the
                    // main-thread subscriber. Each result waits in its own coroutine until it is
                    // received.
                    CoroutineScope(Dispatchers.IO).launch { insulinDosesChannel.send(doses) }
                },
                { Log.v("FENDARIA", "retrieveAllInsulinDosesError: ${it.message}") }
            )
    }
}
