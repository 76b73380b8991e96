package com.fendaria.insulinpen.manager

import android.annotation.SuppressLint
import android.content.Context
import com.fendaria.insulinpen.controller.BasePenControllerImpl
import com.fendaria.insulinpen.controller.LillyPenController
import com.fendaria.insulinpen.controller.uniqueIdentifier
import com.fendaria.insulinpen.models.InsulinPenDiscoveredDevice
import com.fendaria.insulinpen.models.InsulinPenManufacturer
import com.lilly.ddcs.lillydevice.insulin.InsulinTransmitter
import com.lilly.ddcs.lillydevice.insulin.TempoSmartButton
import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Manager object used to manage interactions with Lilly Tempo insulin pen devices
 *
 * Call `startScan()` to look for Tempo pens. The discovered devices are published through
 * ``discoveredDevicesChannel``:
 *
 * ```kotlin
 * insulinPenManager.discoveredDevicesChannel.consumeEach { discovered = it }
 * ```
 *
 *
 * ## Connecting a Tempo Pen
 *
 * To connect a discovered pen:
 *
 * ```kotlin
 * insulinPenManager.connect(
 *   discoveredDevice = it,
 *   syncOnConnect = syncOnConnect,
 *   timeout = timeout
 * )
 * ```
 *
 * - The device is ready to send and receive data once it is received by ``registeredDevicesChannel``
 * ```kotlin
 * insulinPenManager.registeredDevicesChannel.consumeEach { println(it) }
 * ```
 *
 *
 * ## Removing a Tempo Pen
 *
 * To remove a pen from the registered devices and publish the updated list, call:
 *
 * ```kotlin
 * insulinPenManager.remove(tempoPen)
 * ```
 */
public class LillyPenManager(
  private val context: Context
) : LillyPenManagerImpl {

  /**
   * Channel that streams the registered pen controllers. Channels have two ends for the data stream: sending and receiving. In this case sending data is a method which updates the channel, the receiving end can be listened to in any thread
   */
  public override var registeredDevicesChannel: Channel<List<BasePenControllerImpl>> =
    Channel()

  /**
   * Channel that streams the currently discovered devices. Channels have two ends for the data stream: sending and receiving. In this case sending data is a method which updates the channel, the receiving end can be listened to in any thread
   */
  public override var discoveredDevicesChannel: Channel<List<InsulinPenDiscoveredDevice>> =
    Channel()

  public override var manufacturer: InsulinPenManufacturer = InsulinPenManufacturer.Lilly

  /**
   * Key under which this manager's transmitter and its scan and connection disposables are stored
   */
  private val transmitterId: String = UUID.randomUUID().toString()
  private var tempoSmartButtonTransmitter: MutableMap<String, TempoSmartButton> =
    mutableMapOf()
  private var scanDisposableTransmitter: MutableMap<String, Disposable?> = mutableMapOf()
  private var connectionDisposableTransmitter: MutableMap<String, Disposable?> =
    mutableMapOf()
  private var registeredDevices: MutableMap<String, BasePenControllerImpl> =
    mutableMapOf()
  private var discoveredScanInfo: ArrayList<ScanResult> = arrayListOf()

  public override fun startScan(
    hrid: String,
    timeout: Double
  ) {
    // 1. Clear discovered scans and send empty discovered devices in the channel
    discoveredScanInfo.clear()
    sendDiscoveredDevices()

    // 2. Stop an earlier scan, then set up Lilly BLE code
    stopScan()
    tempoSmartButtonTransmitter[transmitterId] = TempoSmartButton(context)
    // Each startScan, and each connected pen, replaces the transmitter under the same key, so
    // connect binds one that no controller holds.
    scanDisposableTransmitter[transmitterId] =
      tempoSmartButtonTransmitter[transmitterId]!!.scan()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally {
          // Publish whatever was found, then clean up the scan
          sendDiscoveredDevices()
          stopScan()
        }
        .distinct { scanResult -> scanResult.bleDevice.macAddress } // Drop repeated results of the same device
        .subscribe({ scanResult ->
          discoveredScanInfo.add(scanResult)
        }, {
          // On error, doFinally also runs, so the found results are still published.
          stopScan()
        })

    // Stop scanning once the timeout (in seconds, fractions count) elapses
    val timerDelay = (timeout * 1000).toLong()
    // Non-daemon timer thread whose task runs once after timerDelay, so a timeout of 2.9 gives
    // 2900 ms; the task then cancels the timer, which ends its thread.
    val scanDisposable = scanDisposableTransmitter[transmitterId]
    val timer = Timer("startScan", false)

    timer.schedule(object : TimerTask() {
      override fun run() {
        // Disposing this scan, and not a later one, runs its doFinally, which publishes whatever
        // was collected before the timeout.
        scanDisposable?.dispose()
        timer.cancel()
      }
    }, timerDelay)
  }

  public override fun stopScan() {
    // Dispose the running scan and drop its disposable
    if (scanDisposableTransmitter[transmitterId] != null) {
      // dispose() runs doFinally, which calls stopScan again while the entry is still present; the
      // repeated dispose has no further effect, and both calls then clear the entry.
      scanDisposableTransmitter[transmitterId]!!.dispose()
      scanDisposableTransmitter.remove(transmitterId)
    }
  }

  @SuppressLint("CheckResult")
  public override fun connect(
    discoveredDevice: InsulinPenDiscoveredDevice,
    syncOnConnect: Boolean,
    timeout: Double
  ) {
    // 1. Find the original scan result of the discovered device, connecting needs its BLE device
    val foundScanInfo =
      discoveredScanInfo.firstOrNull { it.bleDevice.macAddress == discoveredDevice.uuid }
        ?: return

    // 2. The transmitter created by startScan is required
    val tempoDevice: InsulinTransmitter = tempoSmartButtonTransmitter[transmitterId] ?: return

    connectionDisposableTransmitter[transmitterId] =
      tempoDevice.connect(foundScanInfo.bleDevice)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally {
          // Runs on success, error or dispose, so isConnecting returns false once the attempt ends
          // in any way. A later attempt that is still running under the key is left alone.
          if (connectionDisposableTransmitter[transmitterId]?.isDisposed == true) stopConnecting()
        }
        .subscribe({
          // A false result leaves the pen unregistered and publishes nothing.
          if (it) {
            tempoDevice.saveState()
            // Keyed by MAC address, so reconnecting the same pen replaces its controller instead
            // of adding a second one.
            registeredDevices[
              foundScanInfo.bleDevice.macAddress
            ] = LillyPenController(tempoDevice)
            tempoSmartButtonTransmitter[transmitterId] = TempoSmartButton(context)

            // 3. Publish the updated registered devices
            sendRegisteredDevices()
            if (syncOnConnect) registeredDevices[foundScanInfo.bleDevice.macAddress]?.synchronize()
          }
        }, {
          // Connection errors are ignored
        })

    // Stop connecting once the timeout (in seconds, fractions count) elapses
    val timerDelay = (timeout * 1000).toLong()
    val connectionDisposable = connectionDisposableTransmitter[transmitterId]
    val timer = Timer("connect", false)

    timer.schedule(object : TimerTask() {
      override fun run() {
        // Only this attempt is stopped; its doFinally clears the entry
        connectionDisposable?.dispose()
        timer.cancel()
      }
    }, timerDelay)
  }

  // Removes the pen from `registeredDevices` and publishes the updated list
  public override fun remove(device: BasePenControllerImpl) {
    registeredDevices.remove(device.uniqueIdentifier())
    sendRegisteredDevices()
  }

  public override fun isScanning(): Boolean {
    // The entry is removed by stopScan, so a missing entry means no scan is running.
    return if (scanDisposableTransmitter[transmitterId] != null) {
      !scanDisposableTransmitter[transmitterId]!!.isDisposed
    } else false
  }

  public override fun isConnecting(): Boolean {
    return if (connectionDisposableTransmitter[transmitterId] != null) {
      !connectionDisposableTransmitter[transmitterId]!!.isDisposed
    } else false
  }

  private fun stopConnecting() {
    // Dispose the running connection attempt and drop its disposable
    if (connectionDisposableTransmitter[transmitterId] != null) {
      connectionDisposableTransmitter[transmitterId]!!.dispose()
      connectionDisposableTransmitter.remove(transmitterId)
    }
  }

  private fun sendDiscoveredDevices() {
    // Channel() has no buffer, so send suspends until a receiver takes the list; launching it
    // keeps the caller from blocking. The list is built at the call, on the caller's thread, so
    // the coroutine never reads discoveredScanInfo while the scan adds to it.
    val discoveredDevices = discoveredScanInfo.map { InsulinPenDiscoveredDevice(it) }
    CoroutineScope(Dispatchers.IO).launch {
      discoveredDevicesChannel.send(discoveredDevices)
    }
  }

  private fun sendRegisteredDevices() {
    val connectedDevices = registeredDevices.values.toList()
    CoroutineScope(Dispatchers.IO).launch {
      registeredDevicesChannel.send(connectedDevices)
    }
  }
}
