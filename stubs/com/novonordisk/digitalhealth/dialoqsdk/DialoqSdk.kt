// Stand-in for Novo Nordisk's Dialoq SDK, which no registry serves. It does the SDK's work on the
// stand-in pens of DialoqDevice.inRange instead of on real pens.
package com.novonordisk.digitalhealth.dialoqsdk

import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class RegisteredDialoqDeviceInformation(
    val softwareRevision: String,
    val serialNumber: String,
    val modelName: String,
    val hardwareRevision: String,
    val firmwareRevision: String,
)

class DialoqDose(val id: String)

/** A Dialoq pen, a device that can't be had here: the stand-in holds what the pen answers. */
class DialoqDevice(
    val hrid: String,
    val name: String,
    val information: RegisteredDialoqDeviceInformation,
    val doseIds: List<String>,
) {
    companion object {
        val inRange: MutableList<DialoqDevice> = CopyOnWriteArrayList()

        fun find(hrid: String): DialoqDevice =
            inRange.firstOrNull { it.hrid == hrid } ?: error("no Dialoq pen $hrid is in range")
    }
}

class RegisteredDialoqDevice(
    val hrid: String,
    val name: String,
    val registeredDialoqDeviceInformation: RegisteredDialoqDeviceInformation,
) {
    fun retrieveDoses(): Single<List<DialoqDose>> =
        Single.fromCallable { DialoqDevice.find(hrid).doseIds.map { DialoqDose(it) } }
}

object DialoqSdk {
    const val SEARCH_INTERVAL_MS = 100L
    const val REGISTRATION_TIME_MS = 200L

    /** Runs until disposed, emitting the pen in range whose hrid is given at every search interval. */
    fun scan(hrid: String): Observable<DialoqDevice> =
        Observable.interval(SEARCH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .flatMapIterable { DialoqDevice.inRange.filter { it.hrid == hrid } }

    /** Registers the pen in range whose hrid is given; fails if there is none. */
    fun register(hrid: String): Single<RegisteredDialoqDevice> =
        Single.timer(REGISTRATION_TIME_MS, TimeUnit.MILLISECONDS).map {
            val pen = DialoqDevice.find(hrid)
            RegisteredDialoqDevice(pen.hrid, pen.name, pen.information)
        }
}
