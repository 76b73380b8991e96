/*
 * Drives InsulinPenMediator under Robolectric against the Lilly and Novo SDK classes, putting pens
 * in range through the shared TempoPen.inRange and DialoqDevice.inRange lists. Each test scans,
 * connects, then synchronizes or removes, reading every result from the mediator's channels in the
 * order they are sent: a scan's start list before its result, a connect's registered map after the
 * call. Channel reads are bounded, so a missing emission fails the test instead of hanging it.
 */
package com.fendaria.insulinpen.mediator

import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.controller.NovoPenController
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenDose
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import com.fendaria.insulinpen.models.InsulinPenManufacturer.Lilly
import com.fendaria.insulinpen.models.InsulinPenManufacturer.Novo
import com.lilly.ddcs.lillydevice.insulin.DeviceInformation
import com.lilly.ddcs.lillydevice.insulin.TempoPen
import com.novonordisk.digitalhealth.dialoqsdk.DialoqDevice
import com.novonordisk.digitalhealth.dialoqsdk.RegisteredDialoqDevice
import com.novonordisk.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class InsulinPenMediatorTest {
    /**
     * JUnit builds these anew for every test method, so a connection state set on a pen doesn't
     * carry over; only the inRange lists are shared.
     */
    private val tempo1 = TempoPen("Tempo 1", "00:A0:50:00:00:01", DeviceInformation("1.1", "T-1", "TP-1", "A", "2.0"), 81, listOf("t1-1", "t1-2"))
    private val tempo2 = TempoPen("Tempo 2", "00:A0:50:00:00:02", DeviceInformation("1.2", "T-2", "TP-1", "B", "2.1"), 64, listOf("t2-1"))
    private val novo1 = DialoqDevice("NVO-001", "NovoPen 1", RegisteredDialoqDeviceInformation("3.0", "N-1", "NP6", "C", "4.0"), listOf("n1-1", "n1-2"))
    private val novo2 = DialoqDevice("NVO-002", "NovoPen 2", RegisteredDialoqDeviceInformation("3.1", "N-2", "NP6", "D", "4.1"), listOf("n2-1"))
    private val mediator = InsulinPenMediator(RuntimeEnvironment.getApplication())

    /**
     * Clears the shared inRange lists, else pens put in range by one test would be found by the
     * scans of the next.
     */
    @After
    fun leaveRange() {
        TempoPen.inRange.clear()
        DialoqDevice.inRange.clear()
    }

    /**
     * Blocks the test thread for at most 5000 ms, after which withTimeout throws
     * TimeoutCancellationException.
     */
    private fun <T> Channel<T>.next(): T = runBlocking { withTimeout(5000) { receive() } }

    /**
     * Polls the condition every 20 ms for at most 5 s, for effects that may land after the awaited
     * emission.
     */
    private fun waitFor(condition: () -> Boolean) = runBlocking { withTimeout(5000) { while (!condition()) delay(20) } }

    /** Scans for 0.5 s, checking the empty list that starts it, and returns what it found. */
    private fun scan(manufacturer: InsulinPenManufacturer, hrid: String = ""): List<InsulinPenDiscoveredDevice> {
        mediator.startScanBy(manufacturer, hrid, 0.5)
        assertEquals(emptyList<InsulinPenDiscoveredDevice>(), mediator.discoveredDevicesChannel.next())
        assertTrue(mediator.isScanning(manufacturer))
        return mediator.discoveredDevicesChannel.next().also { assertFalse(mediator.isScanning(manufacturer)) }
    }

    /**
     * Connects with a 5-second timeout and returns the registered map published next, checking
     * that isConnecting is true right after the call and false once the map arrives.
     */
    private fun connect(device: InsulinPenDiscoveredDevice, syncOnConnect: Boolean = false): Map<String, BasePenControllerImpl> {
        mediator.connect(device, syncOnConnect, 5.0)
        assertTrue(mediator.isConnecting(device.manufacturer))
        return mediator.registeredDevicesChannel.next().also { assertFalse(mediator.isConnecting(device.manufacturer)) }
    }

    @Test
    fun lillyScanFindsEveryPenInRangeWhenAFractionalTimeoutEnds() {
        // TempoSmartButton.scan emits both pens every 100 ms, about five times in 0.5 s, yet the
        // expected list holds each pen once, in inRange order.
        TempoPen.inRange += listOf(tempo1, tempo2)
        assertEquals(
            listOf(InsulinPenDiscoveredDevice(Lilly, "Tempo 1", tempo1.macAddress), InsulinPenDiscoveredDevice(Lilly, "Tempo 2", tempo2.macAddress)),
            scan(Lilly)
        )
    }

    @Test
    fun lillyConnectRegistersThePenWithItsInfoAndLogsItsBattery() {
        TempoPen.inRange += listOf(tempo1, tempo2)
        // Index 1 is Tempo 2; of the two pens found, only the one connected is registered, keyed
        // by its MAC, which is also its info's UUID.
        val registered = connect(scan(Lilly)[1])
        assertEquals(setOf(tempo2.macAddress), registered.keys)
        with(registered.getValue(tempo2.macAddress).info) {
            assertEquals(
                listOf("Tempo 2", Lilly, tempo2.macAddress, "1.2", "T-2", "TP-1", "B", "2.1"),
                listOf(name, manufacturerName, UUID, softwareRevision, serialNumber, modelNumber, hardwareRevision, firmwareRevision)
            )
        }
        // Tempo 2's battery level is 64; the log line is polled for rather than checked once.
        waitFor { ShadowLog.getLogsForTag("FENDARIA").any { it.msg == "batteryLevel: 64" } }
    }

    @Test
    fun lillyConnectToAPenTheLastScanDidNotFindRegistersNothing() {
        TempoPen.inRange += tempo1
        scan(Lilly)
        TempoPen.inRange += tempo2
        // Tempo 2 is in range but the last scan found only Tempo 1, so the test expects no
        // connection under way and no map within 1500 ms, longer than the 1-second timeout.
        mediator.connect(InsulinPenDiscoveredDevice(Lilly, "Tempo 2", tempo2.macAddress), timeout = 1.0)
        assertFalse(mediator.isConnecting(Lilly))
        assertNull(runBlocking { withTimeoutOrNull(1500) { mediator.registeredDevicesChannel.receive() } })
    }

    @Test
    fun lillySynchronizeDeliversThePensOwnDosesOnConnectAndAfterReconnecting() {
        TempoPen.inRange += listOf(tempo1, tempo2)
        val found = scan(Lilly)
        val controller = connect(found[0], syncOnConnect = true).getValue(tempo1.macAddress)
        val doses = listOf(InsulinPenDose("t1-1"), InsulinPenDose("t1-2"))
        assertEquals(doses, controller.insulinDosesChannel.next())
        connect(found[1])
        // InsulinTransmitter's reads fail unless the pen is CONNECTED, so the second dose list
        // arrives only if synchronize reconnects Tempo 1; connecting Tempo 2 first shows the
        // controller still reads its own pen.
        tempo1.state = RxBleConnectionState.DISCONNECTED
        controller.synchronize()
        assertEquals(doses, controller.insulinDosesChannel.next())
        assertEquals(RxBleConnectionState.CONNECTED, tempo1.state)
    }

    @Test
    fun removeDropsALillyPenFromWhatIsPublishedAndFromTheMediator() {
        TempoPen.inRange += listOf(tempo1, tempo2)
        val found = scan(Lilly)
        connect(found[0])
        val registered = connect(found[1])
        mediator.remove(registered.getValue(tempo1.macAddress))
        assertEquals(setOf(tempo2.macAddress), mediator.registeredDevicesChannel.next().keys)
        assertEquals(setOf(tempo2.macAddress), mediator.registeredDevices.keys)
    }

    @Test
    fun addNewKeepsAPenAddedByHandWhenRegisteredPensChange() {
        // Built straight from novo2's fields, with no scan or registration and the pen not in
        // range; the test expects the same instance to survive a later connect.
        val byHand = NovoPenController(RegisteredDialoqDevice(novo2.hrid, novo2.name, novo2.information))
        mediator.addNew(byHand)
        TempoPen.inRange += tempo1
        connect(scan(Lilly)[0])
        assertEquals(setOf(novo2.hrid, tempo1.macAddress), mediator.registeredDevices.keys)
        assertSame(byHand, mediator.registeredDevices[novo2.hrid])
    }

    @Test
    fun novoScanFindsOnlyThePenWithTheGivenHrid() {
        DialoqDevice.inRange += listOf(novo1, novo2)
        // Both pens are in range yet only NVO-002 is found; an unknown hrid still ends the scan
        // with an empty list.
        assertEquals(listOf(InsulinPenDiscoveredDevice(Novo, "NovoPen 2", "NVO-002")), scan(Novo, "NVO-002"))
        assertEquals(emptyList<InsulinPenDiscoveredDevice>(), scan(Novo, "NVO-404"))
    }

    @Test
    fun novoConnectRegistersThePenWithItsInfo() {
        DialoqDevice.inRange += listOf(novo1, novo2)
        val registered = connect(scan(Novo, "NVO-001").single())
        assertEquals(setOf("NVO-001"), registered.keys)
        with(registered.getValue("NVO-001").info) {
            // For Novo the UUID is the hrid and the model number comes from modelName.
            assertEquals(
                listOf("NovoPen 1", Novo, "NVO-001", "3.0", "N-1", "NP6", "C", "4.0"),
                listOf(name, manufacturerName, UUID, softwareRevision, serialNumber, modelNumber, hardwareRevision, firmwareRevision)
            )
        }
    }

    @Test
    fun novoSynchronizeDeliversTheDosesOnConnectAndOnRequest() {
        DialoqDevice.inRange += novo1
        val controller = connect(scan(Novo, "NVO-001").single(), syncOnConnect = true).getValue("NVO-001")
        val doses = listOf(InsulinPenDose("n1-1"), InsulinPenDose("n1-2"))
        assertEquals(doses, controller.insulinDosesChannel.next())
        // RegisteredDialoqDevice.retrieveDoses looks the pen up in inRange by hrid on every call,
        // so a second request works while the pen stays in range.
        controller.synchronize()
        assertEquals(doses, controller.insulinDosesChannel.next())
    }

    @Test
    fun removeDropsANovoPenAndKeepsThePenOfTheOtherMaker() {
        TempoPen.inRange += tempo1
        DialoqDevice.inRange += novo1
        connect(scan(Lilly).single())
        val registered = connect(scan(Novo, "NVO-001").single())
        // The map published by the Novo connect also holds the Lilly pen registered earlier.
        assertEquals(setOf(tempo1.macAddress, "NVO-001"), registered.keys)
        mediator.remove(registered.getValue("NVO-001"))
        assertEquals(setOf(tempo1.macAddress), mediator.registeredDevicesChannel.next().keys)
        assertEquals(setOf(tempo1.macAddress), mediator.registeredDevices.keys)
    }
}
