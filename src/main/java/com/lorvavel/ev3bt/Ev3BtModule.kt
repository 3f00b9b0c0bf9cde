package com.lorvavel.ev3bt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/** The standard Serial Port Profile UUID. */
private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * The Bricktory Bluetooth bridge, for Classic Bluetooth (SerialPortService).
 *
 * It opens an RFCOMM socket on the brick's serial service using the standard
 * Serial Port Profile UUID.
 *
 * Traffic in both directions crosses the JS bridge base64-encoded.
 */
class Ev3BtModule : Module() {

  private var socket: BluetoothSocket? = null
  private var output: OutputStream? = null
  private val writeLock = Any()

  @Volatile
  private var running = false
  private var reader: Thread? = null

  override fun definition() = ModuleDefinition {
    Name("Ev3Bt")

    Events("onData", "onDisconnect")

    // Whether this phone can use Bluetooth at all, and whether it is turned on.
    Function("isAvailable") {
      val adapter = adapterOrNull() ?: return@Function false
      adapter.isEnabled
    }

    Function("isConnected") {
      socket?.isConnected == true
    }

    // The Bluetooth devices this phone has already paired with ("bonded").
    // The EV3 has to be paired in Android settings first — this module does not
    // scan, it only talks to a brick that is already paired.
    AsyncFunction("pairedDevices") {
      requirePermission()
      val adapter = adapterOrNull()
          ?: throw Ev3BtException("This phone has no Bluetooth.")
      if (!adapter.isEnabled) {
        throw Ev3BtException("Bluetooth is switched off.")
      }
      try {
        adapter.bondedDevices.map { device ->
          mapOf("address" to device.address, "name" to deviceName(device))
        }
      } catch (e: SecurityException) {
        throw Ev3BtException("Bricktory is not allowed to use Bluetooth: ${e.message}")
      }
    }

    // Connect by MAC address. Resolves once the socket is connected, so the
    // first command can be sent immediately afterwards.
    AsyncFunction("connect") { address: String ->
      requirePermission()
      val adapter = adapterOrNull()
          ?: throw Ev3BtException("This phone has no Bluetooth.")
      if (!adapter.isEnabled) {
        throw Ev3BtException("Bluetooth is switched off.")
      }

      // Drops any earlier socket and stops its reader first, so two reader threads never pump data
      // at the same time.
      closeQuietly()

      val device = try {
        adapter.bondedDevices.firstOrNull { it.address == address }
      } catch (e: SecurityException) {
        throw Ev3BtException("Bricktory is not allowed to use Bluetooth: ${e.message}")
      }
      if (device == null) {
        throw Ev3BtException(
            "The phone is not paired with the EV3 yet. " +
                "Pair it in Android Settings → Bluetooth, code 1234.")
      }

      try {
        adapter.cancelDiscovery()
      } catch (_: SecurityException) {
        // Non-fatal.
      }

      val fresh = openSocket(device, adapter)
      socket = fresh
      output = fresh.outputStream
      startReader(fresh.inputStream)
      mapOf("address" to device.address, "name" to deviceName(device))
    }

    AsyncFunction("disconnect") {
      closeQuietly()
    }

    // Write bytes to the brick. They arrive base64-encoded.
    AsyncFunction("write") { base64: String ->
      val stream = output
      if (stream == null) {
        throw Ev3BtException("Not connected to a brick.")
      }
      val bytes = Base64.decode(base64, Base64.NO_WRAP)
      try {
        // Serialises concurrent write calls so their bytes never interleave on the wire.
        synchronized(writeLock) {
          stream.write(bytes)
          stream.flush()
        }
      } catch (e: IOException) {
        // A broken pipe here means the brick is gone. Drop the socket so the
        // next connect starts from a clean state, and tell JS the link was lost
        // unless the reader already has.
        val wasRunning = running
        val reason = "Lost the brick while sending: ${e.message}"
        closeQuietly()
        if (wasRunning) sendEvent("onDisconnect", mapOf("reason" to reason))
        throw Ev3BtException(reason)
      }
    }

    // Release the socket and the reader thread when the module is torn down.
    OnDestroy {
      closeQuietly()
    }
  }

  private fun context(): Context? = appContext.reactContext

  private fun adapterOrNull(): BluetoothAdapter? {
    val ctx = context() ?: return null
    val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  private fun requirePermission() {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31. Older versions are not checked
    // here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val ctx = context() ?: throw Ev3BtException("The app is not ready yet.")
      if (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
          != PackageManager.PERMISSION_GRANTED) {
        throw Ev3BtException("Bricktory needs permission to use Bluetooth.")
      }
    }
  }

  private fun deviceName(device: BluetoothDevice): String =
      try {
        // The name can be null, so the address stands in for it.
        device.name ?: device.address
      } catch (_: SecurityException) {
        device.address
      }

  /**
   * Open and connect an RFCOMM socket, trying the secure variant first, then
   * the insecure one, then the hidden createRfcommSocket on channel 1.
   *
   * The whole attempt is retried once after a short pause.
   */
  private fun openSocket(
      device: BluetoothDevice,
      adapter: BluetoothAdapter
  ): BluetoothSocket {
    // Several different ways to ask Android for an RFCOMM socket. They are kept
    // as closures so that they can be tried repeatedly across attempts rather
    // than once.
    val socketFactories = listOf<() -> BluetoothSocket>(
        { device.createRfcommSocketToServiceRecord(SPP_UUID) },
        { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
        {
          // Reflective lookup or call failures end up in the general Exception catch below, and
          // the next factory is tried.
          device.javaClass
              .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
              .invoke(device, 1) as BluetoothSocket
        },
    )

    val attempts = 2
    val retryDelayMs = 1_500L
    var lastFailure: Exception? = null

    // Two rounds of three factories give up to six connect tries, with a 1.5 s pause only between
    // rounds.
    repeat(attempts) { attempt ->
      if (attempt > 0) Thread.sleep(retryDelayMs)

      for (factory in socketFactories) {
        // Stop any running discovery before each try.
        try {
          adapter.cancelDiscovery()
        } catch (_: SecurityException) {
          // Non-fatal.
        }

        val candidate = try {
          factory()
        } catch (e: SecurityException) {
          throw Ev3BtException("Bricktory is not allowed to use Bluetooth: ${e.message}")
        } catch (e: Exception) {
          lastFailure = e
          continue
        }

        try {
          candidate.connect()
          return candidate
        } catch (e: IOException) {
          try {
            // Closes the failed candidate so that each failed try does not leave a socket open.
            candidate.close()
          } catch (_: IOException) {
            // Already broken; nothing to do.
          }
          lastFailure = e
        }
      }
    }

    throw Ev3BtException(
        "Could not reach the brick. Turn the brick off and on again, then tap " +
            "Connect. Also check iPhone/iPad/iPod is unticked in its Bluetooth " +
            "menu. (${lastFailure?.message})")
  }

  /** Pump inbound bytes from the brick to JS until the socket drops. */
  private fun startReader(input: InputStream) {
    running = true
    val thread = Thread {
      val buffer = ByteArray(1024)
      var reason: String? = null
      try {
        while (running) {
          val read = input.read(buffer)
          if (read < 0) {
            reason = "The brick closed the connection."
            break
          }
          if (read == 0) continue
          // The buffer is reused on every read, so only the filled bytes are copied. For example,
          // a 7-byte read sends 7 bytes, not 1024.
          val chunk = buffer.copyOf(read)
          sendEvent("onData", mapOf("data" to Base64.encodeToString(chunk, Base64.NO_WRAP)))
        }
      } catch (e: IOException) {
        if (running) reason = e.message ?: "The Bluetooth link dropped."
      }

      // Still true only if the link dropped on its own, because every app-side close clears the
      // flag first. So onDisconnect fires once, and only for unexpected loss.
      if (running) {
        // The socket died underneath us rather than being closed by the app.
        running = false
        closeQuietly()
        sendEvent("onDisconnect", mapOf("reason" to (reason ?: "The Bluetooth link dropped.")))
      }
    }
    // A daemon thread, so a reader blocked in read() never keeps the process alive.
    thread.isDaemon = true
    reader = thread
    thread.start()
  }

  private fun closeQuietly() {
    // Cleared before the socket is closed, so the reader thread, woken by the close with an
    // IOException, sees false and does not emit onDisconnect for a disconnect the app asked for.
    running = false
    try {
      socket?.close()
    } catch (_: IOException) {
      // Already closed.
    }
    socket = null
    output = null
    reader = null
  }
}
