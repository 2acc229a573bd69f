/*
 * Drives LuoWangeClient end to end under Robolectric against a CloudServiceStub and
 * NtripCasterStub started afresh for every test instance, with SN0001 of type R1 registered with a
 * NOSR and an RTD capability. Callbacks run on their own HandlerThread and only push into blocking
 * queues, so the test thread reads statuses and data in order, with timeouts. tearDown disconnects
 * every client built here and the holder's client before the stubs stop.
 */
package com.quavavel.luowang.client

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.ntrip.ClientHolder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import request.HttpRequester
import stubs.CloudServiceStub
import stubs.NtripCasterStub
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LuoWangeClientTest {
    /**
     * 3112.0000 N and 12130.0000 E are degrees and minutes: 31 + 12/60 = 31.2 and 121 + 30/60 =
     * 121.5, the same point that connectAt uses, inside the cloud's latitudes 30..32 and
     * longitudes 120..122.
     */
    private val gga = "\$GPGGA,060000.00,3112.0000,N,12130.0000,E,4,12,0.8,12.0,M,8.0,M,1.0,0000*40"
    private val caster = NtripCasterStub().start()
    private val cloud = CloudServiceStub(caster, 30.0..32.0, 120.0..122.0).start()
    private val device = cloud.register("SN0001", "R1", listOf(capability("NOSR", 0, 1893456000000), capability("RTD", 3, 1767225600000)))
    private val statuses = LinkedBlockingQueue<Int>()
    private val data = LinkedBlockingQueue<ByteArray>()
    private val callbacks = HandlerThread("callbacks").apply { start() }
    private val clients = ArrayList<LuoWangeClient>()

    init {
        // JUnit builds a new instance per test, so each test gets stubs on new ports and must
        // point the shared apiUrl at its own cloud here.
        HttpRequester.apiUrl = cloud.apiUrl
    }

    @After
    fun tearDown() {
        clients.forEach { it.disconnect() }
        ClientHolder.client?.disconnect()
        callbacks.quit()
        cloud.stop()
        caster.stop()
    }

    private fun capability(name: String, state: Int, expireTime: Long) =
        Capability().apply { capName = name; this.state = state; this.expireTime = expireTime }

    private fun builder() = LuoWangeClient.Builder(RuntimeEnvironment.getApplication())

    private fun newClient(deviceId: String = "SN0001", deviceType: String = "R1", sino: Boolean = false): LuoWangeClient =
        builder().setDeviceType(deviceType).setDeviceId(deviceId).setIsSinoReceiver(sino)
            .setCallback(object : DifferentialDataClientCallback {
                override fun onStatusChanged(client: IDifferentialDataClient, prevStatus: Int, curStatus: Int) {
                    statuses.add(curStatus)
                }

                override fun onDifferentialDataReceived(client: IDifferentialDataClient, byRpcStreamBuf: ByteArray) {
                    data.add(byRpcStreamBuf)
                }
            }, Handler(callbacks.looper))
            .create().also { clients.add(it) }

    private fun LuoWangeClient.connectAt(latitude: Double = 31.2, longitude: Double = 121.5) =
        connect(ConnectOptions().apply { this.latitude = latitude; this.longitude = longitude; height = 12.0 })

    /**
     * Gives null after the timeout instead of failing, which lets a test assert that no status
     * came.
     */
    private fun nextStatus(seconds: Long = 10): Int? = statuses.poll(seconds, TimeUnit.SECONDS)

    private fun connected(client: LuoWangeClient = newClient()): LuoWangeClient {
        client.connectAt()
        assertEquals(201, nextStatus())
        assertEquals(101, nextStatus())
        return client
    }

    /**
     * Polls every 50 ms for up to 10 s and then asserts once more, so a timeout fails as an
     * assertion.
     */
    private fun eventually(condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!condition() && System.nanoTime() < deadline) Thread.sleep(50)
        assertTrue(condition())
    }

    /** At least [size] bytes of what the callback received, in order. */
    private fun received(size: Int): ByteArray {
        var bytes = ByteArray(0)
        // Chunks are joined because the stream may split or merge frames; a 10-second gap ends the
        // loop early with fewer bytes, which the caller's comparison then rejects.
        while (bytes.size < size) bytes += data.poll(10, TimeUnit.SECONDS) ?: break
        return bytes
    }

    @Test
    fun createRejectsBlankDeviceTypeOrIdAndMissingId() {
        // Blank values are refused by the setters themselves, while a missing device id is caught
        // only by create.
        assertThrows(IllegalArgumentException::class.java) { builder().setDeviceType(" ") }
        assertThrows(IllegalArgumentException::class.java) { builder().setDeviceId("") }
        assertThrows(IllegalArgumentException::class.java) { builder().setDeviceType("R1").create() }
    }

    @Test
    fun connectReaches101AndUploadsEachStatus() {
        val client = connected()
        assertTrue(client.isConnected())
        // Status uploads may land after the callbacks, so the test waits for both before checking
        // their order.
        eventually { device.sent("uploadStatus").size >= 2 }
        assertEquals(listOf(201, 101), device.sent("uploadStatus").map { it.getIntValue("status") })
    }

    @Test
    fun connectRefusalsReachTheCallback() {
        cloud.register("NOSR-LESS", "R1", listOf(capability("RTD", 0, 0)))
        cloud.register("NOSR-HELD", "R1", listOf(capability("NOSR", 1, 0)))
        fun refusal(client: LuoWangeClient, latitude: Double = 31.2, longitude: Double = 121.5): Int? {
            statuses.clear()
            client.connectAt(latitude, longitude)
            return nextStatus()
        }
        // (0, 0) and latitude 40 are told apart: the first is expected to give -2, the second,
        // outside 30..32, -215.
        assertEquals(-2, refusal(newClient(), 0.0, 0.0))
        // without a callback the status is still uploaded, and handling it throws nothing
        builder().setDeviceType("R1").setDeviceId("SN0001").create().also { clients.add(it) }.connectAt(0.0, 0.0)
        eventually { device.sent("uploadStatus").size >= 2 }
        // Runs whatever the callback-less client posted to the main looper now, so an exception
        // there would fail this test.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-215, refusal(newClient(), 40.0, 121.5))
        // UNKNOWN is not registered, so inService answers errorcode 2; below, -306 follows a type
        // mismatch (getCapabilities answers 112), -212 a device with no NOSR, -216 NOSR with state
        // 1.
        assertEquals(-10003, refusal(newClient(deviceId = "UNKNOWN")))
        assertEquals(-306, refusal(newClient(deviceType = "R2")))
        assertEquals(-212, refusal(newClient(deviceId = "NOSR-LESS")))
        assertEquals(-216, refusal(newClient(deviceId = "NOSR-HELD")))

        // The port is bound and closed at once, so nothing listens there and the call fails to
        // connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        HttpRequester.apiUrl = "http://127.0.0.1:$closedPort/DiffServer/"
        assertEquals(-101, refusal(newClient()))
        // Without the DiffServer/ prefix no context of the HTTP server matches, so it answers 404
        // with no reply body.
        HttpRequester.apiUrl = cloud.apiUrl.removeSuffix("DiffServer/")
        assertEquals(-3, refusal(newClient()))
    }

    @Test
    fun capabilitiesAreCopiedFromTheLastConnect() {
        val client = newClient()
        // Before any connect the list is empty, not null.
        assertEquals(emptyList<Capability>(), client.getCapabilities())
        connected(client)
        repeat(2) {
            val capabilities = client.getCapabilities()
            assertEquals(listOf("NOSR", "RTD"), capabilities.map { it.capName })
            assertEquals(listOf(0, 3), capabilities.map { it.state })
            assertEquals(listOf(1893456000000, 1767225600000), capabilities.map { it.expireTime })
        }
    }

    @Test
    fun casterDataReachesTheCallbackUnchanged() {
        connected().publishGga(gga)
        val frame = NtripCasterStub.rtcm1005(gga)
        assertArrayEquals(frame, received(frame.size))
    }

    @Test
    fun sinoReceiverGetsVdFrames() {
        connected(newClient(sino = true)).publishGga(gga)
        val frame = NtripCasterStub.rtcm1005(gga)
        // "$$VD", 0x18, the length, the payload, the XOR of all from "VD" on, CR LF
        val vd = received(frame.size + 9)
        var payload = ByteArray(0)
        var at = 0
        while (at < vd.size) {
            val length = vd[at + 5].toInt()
            assertTrue(length in 1..55)
            assertEquals("\$\$VD", String(vd, at, 4))
            assertEquals(0x18, vd[at + 4].toInt())
            payload += vd.copyOfRange(at + 6, at + 6 + length)
            // The XOR starts at at + 2, the 'V', and ends with the last payload byte.
            val checksum = (at + 2 until at + 6 + length).fold(0) { x, i -> x xor vd[i].toInt() }
            assertEquals(checksum.toByte(), vd[at + 6 + length])
            assertEquals("\r\n", String(vd, at + 7 + length, 2))
            at += 9 + length
        }
        assertArrayEquals(frame, payload)
        // a chunk of exactly 55 bytes is one full frame and nothing after it
        caster.sendToRovers(ByteArray(55) { it.toByte() })
        // 55 + 9 = 64 bytes, delivered in one callback.
        assertEquals(64, data.poll(10, TimeUnit.SECONDS)?.size)
    }

    @Test
    fun ggaGoesToTheCasterAndAtMostOncePer5sToTheCloud() {
        val client = connected()
        // the upload throttle is shared by every client of the process
        Thread.sleep(5100)
        client.publishGga(gga)
        eventually { caster.ggas.size == 1 && device.sent("uploadGga").size == 1 }
        val second = gga.replace("060000.00", "060001.00")
        // The first GGA has no line ending, yet the caster reads it as a line, so the client ends
        // it; this one already ends in CR LF. Only the first reaches the cloud, as this one comes
        // within 5 s of it.
        client.publishGga("$second\r\n")
        eventually { caster.ggas.size == 2 }
        assertEquals(listOf("$gga\r\n", "$second\r\n"), caster.ggas)
        assertEquals(listOf(gga), device.sent("uploadGga").map { it.getString("gga") })
    }

    @Test
    fun disconnectReportsAndNotifiesTheCloud() {
        val client = connected()
        client.disconnect()
        // Disconnect reports -507; the notice then carries the account user, the caster host from
        // the auth and the device id as dsk.
        assertEquals(-507, nextStatus())
        assertFalse(client.isConnected())
        eventually { device.sent("disconnectNotice").isNotEmpty() }
        val notice = device.sent("disconnectNotice").single()
        assertEquals(listOf(device.user, "127.0.0.1", "SN0001"), listOf(notice["user"], notice["host"], notice["dsk"]))
    }

    @Test
    fun droppedStreamReconnectsUnlessSearchingSatellites() {
        val client = connected()
        caster.closeRovers()
        // A dropped stream brings 201 then 101 again; the reconnect is given 7 s.
        assertEquals(201, nextStatus(7))
        assertEquals(101, nextStatus())
        assertTrue(client.isConnected())
        // Captured while connected so the test can later check that this thread ends.
        val worker = ClientHolder.client!!.workThread!!

        client.putDeviceIsSearchingSatellite(true)
        caster.closeRovers()
        // While the device searches for satellites no reconnect happens, so no status comes within
        // 7 s.
        assertNull(nextStatus(7))
        assertFalse(client.isConnected())
        // with no stream up, disconnect() still ends the stream's thread
        client.disconnect()
        worker.join(5000)
        assertFalse(worker.isAlive)
    }

    @Test
    fun casterRefusalRetriesOnceThenReports301() {
        // With the account withdrawn the caster answers 401; the client reports 201 for the first
        // try and for one retry, then -301.
        caster.withdraw(device.user)
        newClient().connectAt()
        assertEquals(201, nextStatus())
        assertEquals(201, nextStatus(7))
        assertEquals(-301, nextStatus())
    }
}
