/*
 * Checks the module's JavaScript-facing calls and events through the host-style definition, on a
 * Robolectric phone where a named brick is bonded, Bluetooth is on and connect permission is
 * granted before every test. Tests reach the brick through the shadow socket's pipes: the module's
 * writes appear in outputStreamSink, bytes fed into inputStreamFeeder reach the module's reader,
 * and closing either pipe acts as a dropped link. Events arrive in a blocking queue from whatever
 * thread sends them, so tests wait on it with timeouts.
 */
package com.lorvavel.ev3bt

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.util.Base64
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

private const val ADDRESS = "00:16:53:4A:1B:2C"

/** A brick that never answers: every socket fails to connect. */
@Implements(BluetoothSocket::class)
class SilentBrickShadow : ShadowBluetoothSocket() {
  @Implementation
  override fun connect() {
    tries++
    throw IOException("No answer")
  }

  /**
   * Shared by all shadow instances and kept between tests in the JVM, so the test that uses it
   * resets it first.
   */
  companion object {
    var tries = 0
  }
}

@RunWith(RobolectricTestRunner::class)
class Ev3BtModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  /**
   * JUnit builds a new test instance per test, so each test gets its own module, queue and
   * definition.
   */
  private val module = Ev3BtModule().apply { appContext = AppContext(app) { name, body -> events.add(name to body) } }
  private val ev3 = module.definition()
  private val brick = ShadowBluetoothDevice.newInstance(ADDRESS)

  @Before
  fun phone() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
    shadowOf(brick).setName("EV3")
    shadowOf(adapter).setBondedDevices(setOf(brick))
  }

  /** The socket that Robolectric hands out for the brick, the one that the module tries first. */
  private fun link() = brick.createRfcommSocketToServiceRecord(UUID.randomUUID())

  /**
   * Returns the message so tests can compare the exact text the app shows.
   */
  private fun failure(function: String, vararg args: Any?) =
      assertThrows(Ev3BtException::class.java) { ev3.call(function, *args) }.message!!

  /**
   * Waits up to two seconds and gives null on timeout, so a missing event fails the assertion
   * instead of hanging.
   */
  private fun event() = events.poll(2, TimeUnit.SECONDS)

  @Test
  fun isAvailableFollowsTheBluetoothSwitch() {
    assertEquals(true, ev3.call("isAvailable"))
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, ev3.call("isAvailable"))
  }

  @Test
  fun isConnectedFollowsConnectAndDisconnect() {
    assertEquals(false, ev3.call("isConnected"))
    ev3.call("connect", ADDRESS)
    assertEquals(true, ev3.call("isConnected"))
    ev3.call("disconnect")
    assertEquals(false, ev3.call("isConnected"))
  }

  @Test
  fun pairedDevicesListsAddressAndNameOrAddressForAMissingName() {
    val nameless = ShadowBluetoothDevice.newInstance("00:16:53:00:00:01")
    shadowOf(adapter).setBondedDevices(setOf(brick, nameless))
    // The check does not depend on the order of bonded devices.
    assertEquals(
        setOf(mapOf("address" to ADDRESS, "name" to "EV3"),
            mapOf("address" to nameless.address, "name" to nameless.address)),
        (ev3.call("pairedDevices") as List<*>).toSet())
  }

  @Test
  fun connectOpensTheLinkToThePairedBrick() {
    assertEquals(mapOf("address" to ADDRESS, "name" to "EV3"), ev3.call("connect", ADDRESS))
    assertTrue(link().isConnected)
  }

  @Test
  fun writeSendsTheDecodedBytesToTheBrick() {
    ev3.call("connect", ADDRESS)
    val bytes = byteArrayOf(13, 0, 0, 0, -128, 0, 0, -124, 1, -127, 1)
    ev3.call("write", Base64.encodeToString(bytes, Base64.NO_WRAP))
    // readNBytes blocks until all eleven bytes have arrived, so no sleep is needed after write.
    assertArrayEquals(bytes, shadowOf(link()).outputStreamSink.readNBytes(bytes.size))
  }

  @Test
  fun onDataCarriesExactlyTheBytesRead() {
    ev3.call("connect", ADDRESS)
    val bytes = byteArrayOf(5, 0, 0, 0, 2, 0, 0)
    shadowOf(link()).inputStreamFeeder.apply { write(bytes); flush() }
    // Seven bytes fed in must come back as one event whose data is the base64 of exactly those
    // seven, not of a larger buffer.
    assertEquals("onData" to mapOf("data" to Base64.encodeToString(bytes, Base64.NO_WRAP)), event())
  }

  @Test
  fun onDisconnectFiresOnceWhenTheLinkDrops() {
    ev3.call("connect", ADDRESS)
    // Closing the feeder gives the module's reader end of stream, as a brick dropping the link
    // would.
    shadowOf(link()).inputStreamFeeder.close()
    assertEquals("onDisconnect" to mapOf("reason" to "The brick closed the connection."), event())
    assertEquals(false, ev3.call("isConnected"))
    // Silence for 300 ms shows no second onDisconnect follows.
    assertNull(events.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun aFailedWriteFiresOnDisconnectOnce() {
    ev3.call("connect", ADDRESS)
    // With the sink closed, the next write fails with the piped stream's "Pipe closed", which both
    // the thrown message and the event carry.
    shadowOf(link()).outputStreamSink.close()
    assertEquals("Lost the brick while sending: Pipe closed", failure("write", "AA=="))
    assertEquals("onDisconnect" to mapOf("reason" to "Lost the brick while sending: Pipe closed"), event())
    assertNull(events.poll(300, TimeUnit.MILLISECONDS))
  }

  /**
   * After a deliberate close, end of stream on the feeder must raise no event.
   */
  private fun closesWithoutOnDisconnect(close: () -> Unit) {
    ev3.call("connect", ADDRESS)
    close()
    assertFalse(link().isConnected)
    shadowOf(link()).inputStreamFeeder.close()
    assertNull(events.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun disconnectClosesTheLinkWithoutOnDisconnect() = closesWithoutOnDisconnect { ev3.call("disconnect") }

  @Test
  fun onDestroyClosesTheLinkWithoutOnDisconnect() = closesWithoutOnDisconnect { ev3.onDestroy() }

  @Test
  fun refusesWithoutPermissionOrWithBluetoothOff() {
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals("Bricktory needs permission to use Bluetooth.", failure("pairedDevices"))
    assertEquals("Bricktory needs permission to use Bluetooth.", failure("connect", ADDRESS))
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(false)
    assertEquals("Bluetooth is switched off.", failure("pairedDevices"))
    assertEquals("Bluetooth is switched off.", failure("connect", ADDRESS))
  }

  @Test
  fun refusesAnUnpairedAddressAndWriteWithoutALink() {
    // Only the start is checked; the message goes on after it.
    assertTrue(failure("connect", "00:16:53:00:00:02").startsWith("The phone is not paired with the EV3 yet."))
    assertEquals("Not connected to a brick.", failure("write", "AA=="))
  }

  @Test
  fun connectTriesTheNextSocketWhenTheFirstFails() {
    // Closing the first socket makes its connect fail, so the connection can only come from a
    // later way.
    link().close()
    ev3.call("connect", ADDRESS)
    assertEquals(true, ev3.call("isConnected"))
    assertFalse(link().isConnected)
  }

  @Test
  @Config(shadows = [SilentBrickShadow::class])
  fun connectGivesUpAfterTwoRoundsOfThreeWays() {
    SilentBrickShadow.tries = 0
    val message = failure("connect", ADDRESS)
    assertTrue(message.startsWith("Could not reach the brick.") && message.endsWith("(No answer)"))
    // Six tries are two rounds of three ways each; the message ends with the cause in parentheses.
    assertEquals(6, SilentBrickShadow.tries)
    assertEquals(false, ev3.call("isConnected"))
  }
}
