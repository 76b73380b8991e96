/*
 * Gathers a pen's identity, revision, serial and model strings, and the time of its last sync into
 * one immutable value.
 */
package com.fendaria.insulinpen.models

import java.util.Date

data class InsulinPenInfo(
    val UUID: String,
    val name: String,
    val manufacturerName: InsulinPenManufacturer,
    val lastSync: Date,
    val softwareRevision: String,
    val serialNumber: String,
    val modelNumber: String,
    val hardwareRevision: String,
    val firmwareRevision: String
)
