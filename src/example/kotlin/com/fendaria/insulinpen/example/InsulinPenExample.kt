// The library's example: it does an app's part under Robolectric, the library's Android host, with
// stand-in pens in range, and prints what each channel returns. The README's example command runs it;
// the default test run leaves it out.
package com.fendaria.insulinpen.example

import com.fendaria.insulinpen.mediator.InsulinPenMediator
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import com.lilly.ddcs.lillydevice.insulin.DeviceInformation
import com.lilly.ddcs.lillydevice.insulin.TempoPen
import com.novonordisk.digitalhealth.dialoqsdk.DialoqDevice
import com.novonordisk.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric supplies the Application the mediator is built from, and in INSTRUMENTATION_TEST
 * mode the main looper runs on its own thread, so work posted to it proceeds while runBlocking
 * holds the test thread.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class InsulinPenExample {
    @Test
    fun run() = runBlocking {
        ShadowLog.stream = System.out // the library's log lines, the battery level among them
        // Pens put in range stay there for the whole run; the numbers are the battery level (87
        // here) and the dose ids the dose channel later reports.
        TempoPen.inRange += TempoPen("Tempo Pen A", "00:A0:50:12:34:01", DeviceInformation("1.4.2", "TSB-1001", "TSB-1", "B", "2.3.0"), 87, listOf("A-0412", "A-0413"))
        TempoPen.inRange += TempoPen("Tempo Pen B", "00:A0:50:12:34:02", DeviceInformation("1.4.2", "TSB-1002", "TSB-1", "B", "2.3.0"), 42, listOf("B-0107"))
        DialoqDevice.inRange += DialoqDevice("NVP-7Q2K", "NovoPen 6", RegisteredDialoqDeviceInformation("5.1", "NP6-55821", "NovoPen 6", "2", "5.1.3"), listOf("N-3301", "N-3302", "N-3303"))

        val mediator = InsulinPenMediator(RuntimeEnvironment.getApplication())
        // Lilly scans pass an empty hrid and find every Tempo pen in range, while a Novo scan
        // finds only the pen with the hrid given, so three devices result here.
        val discovered = listOf(InsulinPenManufacturer.Lilly to "", InsulinPenManufacturer.Novo to "NVP-7Q2K").flatMap { (manufacturer, hrid) ->
            mediator.startScanBy(manufacturer, hrid, timeout = 1.0)
            // Each scan first sends a list when it starts, then the found pens when the 1-second
            // timeout ends; without this receive the start list would be printed as the result.
            println("$manufacturer scan started: ${mediator.discoveredDevicesChannel.receive()}")
            mediator.discoveredDevicesChannel.receive().also { println("$manufacturer pens discovered: $it") }
        }

        for (device in discovered) {
            // Each connect publishes the whole registered map, so this prints one, two, then three
            // entries.
            mediator.connect(device, timeout = 5.0)
            println("Registered devices after connecting ${device.name}:")
            mediator.registeredDevicesChannel.receive().forEach { (id, controller) -> println("  $id: ${controller.info}") }
        }

        for (pen in mediator.registeredDevices.values.toList()) {
            pen.synchronize()
            println("Doses of ${pen.info.name}: ${pen.insulinDosesChannel.receive()}")
        }

        // Lilly pens are keyed by MAC address; getValue throws if the key is absent.
        val removed = mediator.registeredDevices.getValue("00:A0:50:12:34:01")
        mediator.remove(removed)
        println("Registered devices after removing ${removed.info.name}: ${mediator.registeredDevicesChannel.receive().keys}")
        println("The mediator's registered devices: ${mediator.registeredDevices.keys}")
    }
}
