// Stand-in for the NTRIP caster whose account the cloud hands out: a ServerSocket on 127.0.0.1
// that logs rovers in with the accounts the cloud stand-in issued and answers each GGA with an
// RTCM 3 message 1005 for a reference station at that position. It is started in-process by the
// tests and the example, and is not part of the library.
package stubs

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

class NtripCasterStub(val mountPoint: String = "RTCM3_NEAR") {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val accounts = ConcurrentHashMap<String, String>()
    private val rovers = CopyOnWriteArrayList<Socket>()

    /** Every GGA line the rovers sent, as received with its CR LF. */
    val ggas = CopyOnWriteArrayList<String>()

    val port: Int get() = server.localPort

    fun addAccount(user: String, password: String) {
        accounts[user] = password
    }

    /** From now on, logins with this account are refused. For the tests and the example alone. */
    fun withdraw(user: String) {
        accounts.remove(user)
    }

    /** Ends every rover's stream. For the tests and the example alone. */
    fun closeRovers() = rovers.forEach { it.close() }

    /** Writes these bytes to every rover's stream as they are. For the tests alone. */
    fun sendToRovers(bytes: ByteArray) = rovers.forEach { it.getOutputStream().run { write(bytes); flush() } }

    fun start(): NtripCasterStub {
        thread(isDaemon = true, name = "caster-accept") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "caster-rover") { socket.use { serve(it) } }
            }
        }
        return this
    }

    fun stop() {
        server.close()
        closeRovers()
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val header = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }.toList()
        val login = header.firstOrNull { it.startsWith("Authorization: Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.removePrefix("Authorization: Basic ").trim())) }
            ?.split(":", limit = 2)
        val granted = header.any { it.startsWith("GET /$mountPoint ") } &&
            login != null && login.size == 2 && accounts[login[0]] == login[1]
        // A request for another mountpoint gets 401 here, while an NTRIP 1.0 caster answers an
        // unknown mountpoint with its source table.
        if (!granted) {
            output.write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
            return
        }
        // listed before the answer, so a closeRovers() right after the rover's login reaches it
        rovers.add(socket)
        output.write("ICY 200 OK\r\n\r\n".toByteArray())
        output.flush()
        try {
            while (true) {
                val gga = readLine(input) ?: break
                ggas.add("$gga\r\n")
                output.write(rtcm1005(gga))
                output.flush()
            }
        } catch (e: java.io.IOException) {
            // the rover or closeRovers() ended the stream
        } finally {
            rovers.remove(socket)
        }
    }

    /** A CR LF-ended line without its ending, or null at the end of the stream. */
    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return null
            if (b == '\n'.code) return line.toString().removeSuffix("\r")
            line.write(b)
        }
    }

    companion object {
        /** One RTCM 3 frame of message 1005: the reference station's ECEF position, from a GGA sentence. */
        fun rtcm1005(gga: String): ByteArray {
            val f = gga.split(",")
            fun degrees(value: String, degreeDigits: Int, hemisphere: String): Double {
                val d = value.substring(0, degreeDigits).toDouble() + value.substring(degreeDigits).toDouble() / 60
                return Math.toRadians(if (hemisphere == "S" || hemisphere == "W") -d else d)
            }
            val lat = degrees(f[2], 2, f[3])
            val lon = degrees(f[4], 3, f[5])
            val h = f[9].toDouble() + f[11].toDouble()
            // WGS 84
            val a = 6378137.0
            val e2 = (1 / 298.257223563) * (2 - 1 / 298.257223563)
            val n = a / sqrt(1 - e2 * sin(lat) * sin(lat))
            val x = (n + h) * cos(lat) * cos(lon)
            val y = (n + h) * cos(lat) * sin(lon)
            val z = (n * (1 - e2) + h) * sin(lat)

            val frame = ByteArray(3 + 19 + 3)
            var bit = 24
            fun put(value: Long, bits: Int) {
                for (i in bits - 1 downTo 0) {
                    if ((value shr i) and 1L == 1L) frame[bit / 8] = (frame[bit / 8].toInt() or (0x80 shr (bit % 8))).toByte()
                    bit++
                }
            }
            frame[0] = 0xD3.toByte()
            frame[2] = 19
            put(1005, 12); put(0, 12); put(0, 6) // message number, station id, ITRF year
            put(0b1001, 4) // GPS, no GLONASS, no Galileo, reference station
            put((x * 10000).roundToLong(), 38); put(0, 2)
            put((y * 10000).roundToLong(), 38); put(0, 2)
            put((z * 10000).roundToLong(), 38)
            put(crc24q(frame, 22).toLong(), 24)
            return frame
        }

        fun crc24q(data: ByteArray, length: Int): Int {
            var crc = 0
            for (i in 0 until length) {
                crc = crc xor ((data[i].toInt() and 0xFF) shl 16)
                repeat(8) {
                    crc = crc shl 1
                    if (crc and 0x1000000 != 0) crc = crc xor 0x1864CFB
                }
            }
            return crc and 0xFFFFFF
        }
    }
}
