/*
 * Drives the module end to end on a Robolectric phone and prints each call's result, failure
 * message or event instead of asserting anything. It first sets up the phone with the adapter on,
 * one bonded brick and connect permission granted. It then starts a thread that echoes the brick's
 * socket, builds the module and calls it in the order an app would: check, list, connect, write,
 * wait, disconnect, destroy.
 */
package com.lorvavel.ev3bt

import android.Manifest
import android.bluetooth.BluetoothManager
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

/**
 * Plays the Expo app's part: loads the module and calls it by name, as the app's JavaScript does.
 * Robolectric is the phone, with one paired brick that sends back every byte it receives.
 * Input: -Daddress, -Dname (the paired brick) and -Dsend (the bytes to write, in base64).
 */
@RunWith(RobolectricTestRunner::class)
class Ev3BtExample {
  @Test
  fun run() {
    val address = System.getProperty("address", "00:16:53:4A:1B:2C")
    val send = System.getProperty("send", "DQAAAIAAAIQBgQE=")

    val app = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val brick = ShadowBluetoothDevice.newInstance(address)
    shadowOf(brick).setName(System.getProperty("name", "EV3"))
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(setOf(brick))
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // The shadow hands out the brick's one socket whatever the UUID, so this is the link the
    // module will connect through.
    val link = shadowOf(brick.createRfcommSocketToServiceRecord(UUID.randomUUID()))
    Thread {
      val buffer = ByteArray(1024)
      while (true) {
        // Blocks until the module writes; a negative count after the pipe closes ends the echo.
        val read = link.outputStreamSink.read(buffer)
        if (read < 0) break
        link.inputStreamFeeder.write(buffer, 0, read)
        link.inputStreamFeeder.flush()
      }
    }.apply { isDaemon = true }.start()

    val module = Ev3BtModule()
    module.appContext = AppContext(app) { name, body -> println("event $name $body") }
    val ev3 = module.definition()
    fun call(function: String, vararg args: Any?) {
      // Failures become a printed line so later calls still run.
      val result = try { "-> ${ev3.call(function, *args)}" } catch (e: Exception) { "failed: ${e.message}" }
      println("${ev3.name}.$function(${args.joinToString()}) $result")
    }

    call("isAvailable")
    call("pairedDevices")
    call("connect", address)
    call("write", send)
    Thread.sleep(500) // as the app waits for the brick's reply
    call("isConnected")
    call("disconnect")
    call("isConnected")
    ev3.onDestroy()
    println("${ev3.name} OnDestroy")
  }
}
