/*
 * Each public call names a remote method and its parameters; send packs them into a DataMap and
 * posts it with CloudClient.send, and the nullable HttpResponse goes as it is to a result type
 * that reads it. The calls share no state, so they may run in any order from any worker thread,
 * and each one blocks for as long as CloudClient.send takes.
 */
package parse

import api.CloudClient
import app.http.DataMap
import app.http.HttpResponse
import com.quavavel.luowang.internal.CapabilitiesResult
import com.quavavel.luowang.internal.DisconnectNoticeResponseResult
import com.quavavel.luowang.internal.InServiceResult
import com.quavavel.luowang.internal.UploadGgaResult
import com.quavavel.luowang.internal.UploadStatusResult

/**
 * The cloud calls. Each one is a synchronous CloudClient.send, so it must run off the main thread.
 */
class CloudLwApi {

    fun inService(dsk: String, latitude: Double, longitude: Double, height: Double): InServiceResult =
        InServiceResult(send("inService", "dsk" to dsk, "latitude" to latitude, "longitude" to longitude, "height" to height))

    fun getCapabilities(dsk: String, deviceType: String, deviceId: String): CapabilitiesResult =
        CapabilitiesResult(send("getCapabilities", "dsk" to dsk, "deviceType" to deviceType, "deviceId" to deviceId))

    fun uploadGga(dsk: String, gga: String): UploadGgaResult =
        UploadGgaResult(send("uploadGga", "dsk" to dsk, "gga" to gga))

    fun uploadStatus(dsk: String, status: Int): UploadStatusResult =
        UploadStatusResult(send("uploadStatus", "dsk" to dsk, "status" to status))

    fun disconnectNotice(user: String, host: String, dsk: String): DisconnectNoticeResponseResult =
        DisconnectNoticeResponseResult(send("disconnectNotice", "user" to user, "host" to host, "dsk" to dsk))

    /**
     * Parameters are stored under their keys in the order given; a null from CloudClient.send is
     * not checked here and reaches the result constructor unchanged.
     */
    private fun send(method: String, vararg params: Pair<String, Any>): HttpResponse? {
        val body = DataMap()
        params.forEach { (key, value) -> body.values[key] = value }
        return CloudClient.send(method, body)
    }
}
