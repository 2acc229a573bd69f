// Stand-in for the cloud differential service that HttpRequester posts to: a small HTTP server on
// 127.0.0.1 with the five calls of parse.CloudLwApi. It is started in-process by the tests and the
// example, and is not part of the library.
package stubs

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.quavavel.luowang.client.Capability
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CloudServiceStub(
    private val caster: NtripCasterStub,
    private val latitudes: ClosedFloatingPointRange<Double>,
    private val longitudes: ClosedFloatingPointRange<Double>
) {
    class Device(val id: String, val type: String, val capabilities: List<Capability>, val user: String, val password: String) {
        /** Each call that the device made, in order: its method and its parameters. */
        val calls = CopyOnWriteArrayList<Pair<String, JSONObject>>()

        fun sent(method: String): List<JSONObject> = calls.filter { it.first == method }.map { it.second }
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to give HttpRequester.apiUrl. */
    val apiUrl: String get() = "http://127.0.0.1:${server.address.port}/DiffServer/"

    /** Registers a device, issues its NTRIP account and registers that account with the caster. */
    fun register(id: String, type: String, capabilities: List<Capability>): Device {
        val device = Device(id, type, capabilities, "user-$id", UUID.randomUUID().toString())
        caster.addAccount(device.user, device.password)
        devices[id] = device
        return device
    }

    fun start(): CloudServiceStub {
        server.createContext("/DiffServer/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestURI.path.removePrefix("/DiffServer/")
        val form = String(exchange.requestBody.readBytes()).split("&").associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val params = JSON.parseObject(String(Base64.getMimeDecoder().decode(form["data"] ?: "")))
        val device = devices[params.getString("dsk")]
        val (errorCode, data) = when (method) {
            "inService" -> when {
                device == null -> 2 to null
                params.getDouble("latitude") !in latitudes || params.getDouble("longitude") !in longitudes -> 1 to null
                else -> 0 to null
            }
            "getCapabilities" -> {
                val registered = devices[params.getString("deviceId")]
                when {
                    registered == null -> 130 to null
                    registered.type != params.getString("deviceType") -> 112 to null
                    else -> 0 to mapOf(
                        "capabilities" to registered.capabilities,
                        "auth" to mapOf("host" to "127.0.0.1", "port" to caster.port, "source" to caster.mountPoint,
                            "user" to registered.user, "password" to registered.password)
                    )
                }
            }
            "uploadGga", "uploadStatus", "disconnectNotice" -> 0 to null
            else -> {
                exchange.sendResponseHeaders(404, -1)
                return
            }
        }
        device?.calls?.add(method to params)
        val reply = JSON.toJSONString(mapOf("errorcode" to errorCode, "message" to "", "data" to data))
        val body = JSON.toJSONString(mapOf("data" to Base64.getEncoder().encodeToString(reply.toByteArray())))
            .toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
