/*
 * Describes a pen found by a Bluetooth LE scan.
 */
package com.fendaria.insulinpen.models

import com.polidea.rxandroidble2.scan.ScanResult

data class InsulinPenDiscoveredDevice(
    val manufacturer: InsulinPenManufacturer,
    val name: String,
    val uuid: String,
) {
    /**
     * Every scanned device is tagged Lilly, uuid holds the MAC address, and a null advertised name
     * becomes the text "null".
     */
    constructor(scanResult: ScanResult) : this(
        manufacturer = InsulinPenManufacturer.Lilly,
        name = scanResult.bleDevice.name.toString(),
        uuid = scanResult.bleDevice.macAddress,
    )
}
