/*
 * Runs one session the way an app would: start NtripCasterStub and CloudServiceStub, register
 * SN0001, point HttpRequester.apiUrl at the cloud, build a client whose callbacks print on a
 * HandlerThread, connect at 31.2, 121.5, send two GGA sentences a second apart, disconnect, and
 * shut everything down. Nothing is asserted; the printed status changes and data sizes are the
 * output.
 */
package example

import android.os.Handler
import android.os.HandlerThread
import com.quavavel.luowang.client.Capability
import com.quavavel.luowang.client.ConnectOptions
import com.quavavel.luowang.client.DifferentialDataClientCallback
import com.quavavel.luowang.client.IDifferentialDataClient
import com.quavavel.luowang.client.LuoWangeClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import request.HttpRequester
import stubs.CloudServiceStub
import stubs.NtripCasterStub

/**
 * What an app does with the library, against the stand-ins: `mvn -q test -Dtest=ClientExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ClientExample {

    @Test
    fun run() {
        val caster = NtripCasterStub().start()
        val cloud = CloudServiceStub(caster, 30.0..32.0, 120.0..122.0).start()
        cloud.register("SN0001", "R1", listOf(Capability().apply { capName = "NOSR"; expireTime = 1893456000000 }))
        HttpRequester.apiUrl = cloud.apiUrl

        val callbacks = HandlerThread("callbacks").apply { start() }
        val client = LuoWangeClient.Builder(RuntimeEnvironment.getApplication())
            .setDeviceType("R1")
            .setDeviceId("SN0001")
            .setCallback(object : DifferentialDataClientCallback {
                override fun onStatusChanged(client: IDifferentialDataClient, prevStatus: Int, curStatus: Int) {
                    println("status $prevStatus -> $curStatus")
                }

                override fun onDifferentialDataReceived(client: IDifferentialDataClient, data: ByteArray) {
                    // %02X of a Byte prints it unsigned, so the 0xD3 that opens each RTCM 3 frame
                    // shows as D3 rather than as a negative value.
                    println("data ${data.size} bytes: " + data.take(8).joinToString(" ") { "%02X".format(it) })
                }
            }, Handler(callbacks.looper))
            .create()

        client.connect(ConnectOptions().apply { latitude = 31.2; longitude = 121.5; height = 12.0 })
        while (!client.isConnected()) Thread.sleep(100)
        Thread.sleep(500)
        client.publishGga("\$GPGGA,060000.00,3112.0000,N,12130.0000,E,4,12,0.8,12.0,M,8.0,M,1.0,0000*40")
        Thread.sleep(1000)
        // This one comes a second after the first, inside the 5 s window, so it reaches the caster
        // but not the cloud.
        client.publishGga("\$GPGGA,060001.00,3112.0001,N,12130.0001,E,4,12,0.8,12.1,M,8.0,M,1.0,0000*40")
        Thread.sleep(1000)
        client.disconnect()
        Thread.sleep(1000)

        // quitSafely lets callbacks already due, such as the disconnect status, run before the
        // thread stops.
        callbacks.quitSafely()
        cloud.stop()
        caster.stop()
    }
}
