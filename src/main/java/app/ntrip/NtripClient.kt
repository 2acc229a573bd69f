/*
 * Connects to an NTRIP caster over a plain TCP socket and sends an HTTP/1.0 GET for a mount point,
 * adding Basic credentials when a user is given. After login it forwards each chunk read from the
 * socket as RTCM data, and GGA lines can be written back on the same socket. connect runs the
 * whole session on the calling thread: the TCP connect, then connected, which authenticates and
 * loops on reads until the stream ends, fails or userCancelled is set. States and data reach the
 * callbacks through callbackExecutor, and both are dropped once userCancelled is true. disconnect
 * is called from another thread; it sets that flag and closes the socket, which unblocks the read.
 */
package app.ntrip

import app.common.Managed
import app.netutil.PingTool
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService

@Managed
class NtripClient(
    val host: String,
    val port: Int,
    val mountPoint: String,
    val user: String,
    val password: String,
    val stateCallback: (Int) -> Unit,
    val rtcmCallback: (ByteArray) -> Unit,
    val callbackExecutor: ExecutorService // 执行回调的线程池
) {
    companion object {

        private val logger: Logger = LoggerFactory.getLogger(NtripClient::class.java)

        /**
         * The debug is configureable.
         */
        var debug = true

        /**
         * 独立连接线程
         */
        private fun connectAndReadTask(client: NtripClient) {
            // Runs the blocking session on this thread; connect returns once the socket is closed,
            // the stream ends or authentication fails.
            client.connect()
            logger.debug("connectAndReadTask stop, userCancelled: ${client.userCancelled}")
            //保证connect之后userCancelled为true才退出
            while (!client.userCancelled) {
            }
        }

        /**
         * 状态回调
         */
        private fun notifyState(client: NtripClient, state: Int) {
            client.stateCallback(state)
        }

        /**
         * RTCM 差分数据回调
         */
        private fun notifyRtcm(client: NtripClient, data: ByteArray) {
            client.rtcmCallback(data)
        }

        fun parseAuthResponse(response: ByteArray, length: Int): Outcome {
            // A zero or -1 length (read hit end of stream) gives Pending, not Failure;
            // authenticate treats anything but Success as a failed login.
            if (length <= 0) {
                LoggerFactory.getLogger(Companion::class.java).debug("auth data empty.")
                return Outcome.Pending
            }
            val buffer = ByteArrayOutputStream()
            buffer.write(response, 0, length)
            val authResponse = buffer.toByteArray()
            buffer.close()
            // Decoded with the platform default charset and split on CR LF, so each header line is
            // checked on its own.
            val readAsString = String(authResponse)
            val items = readAsString.split("\r\n")
            val okItems = ArrayList<String>()
            items.forEach {
                LoggerFactory.getLogger(Companion::class.java).info("auth resp: $it")
                // Any line containing 200 anywhere counts, e.g. "ICY 200 OK" or "HTTP/1.1 200 OK",
                // and one such line gives Success even if another line contains 401.
                if (it.contains("200")) {
                    okItems.add(it)
                }
            }
            if (okItems.isEmpty()) {
                // Without a 200 line, a line such as "HTTP/1.0 401 Unauthorized" gives Failure;
                // any other text, such as a partial header, stays Pending.
                val hasError = items.any { it.contains("401") }
                if (hasError) {
                    return Outcome.Failure
                }
                return Outcome.Pending
            }

            return Outcome.Success
        }

        fun buildRequest(source: String, user: String, password: String): ByteArray {
            val builder = StringBuilder()
            builder.append("GET /$source HTTP/1.0\r\n")
                .append("User-Agent: NTRIP SampleVendor sm/j/1.0\r\n")
                .append("Accept: */*\r\n")
                .append("Connection: close\r\n")
            // With an empty user the Authorization header is left out and the password is ignored.
            // Base64's CRLF flag ends the Authorization value with CR LF, so with a user the line
            // after it is the blank one that ends the header block.
            if (user.isNotEmpty()) {
                // The bytes encoded are the user and password joined by a colon, e.g. "u:p" for
                // user "u" and password "p".
                val codes = Base64.encode("$user:$password".toByteArray(), 4)
                builder.append("Authorization: Basic ${String(codes, Charsets.US_ASCII)}\r\n")
            } else {
                builder.append("\r\n")
            }

            return builder.toString().toByteArray()
        }
    }

    /**
     * The socket and its two streams belong to the current session: connect replaces socket,
     * connected fills the streams, and close sets all three back to null.
     */
    var socket: Socket? = null
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null

    /**
     * Written by disconnect from another thread and read by the read loop and the report methods.
     * Nothing here sets it back to false, so after disconnect every later report is dropped.
     */
    @Volatile
    var userCancelled: Boolean = false
    /**
     * Set only after authentication succeeds, so endConnected reports -3 only for sessions that
     * got past login.
     */
    var ntripConnected: Boolean = false

    /**
     * close interrupts this thread if it is alive and then clears the field; newOperationThread
     * does not assign it.
     */
    var workThread: Thread? = null

    /**
     * Socket.isConnected stays true after a close, so this turns false only because close nulls
     * the socket field.
     */
    fun isConnected(): Boolean = socket?.let { it.isConnected } ?: false

    fun publishGga(gga: String): Boolean {
        logger.debug("publishGga in.")
        if (userCancelled) {
            logger.debug("publishGga in: $gga")
            return false
        }
        if (!isConnected()) {
            logger.warn("Publish gga, but socket closed.")
            return false
        }
        if (gga.isBlank()) {
            logger.error("Publish gga error: gga is blank.")
            return false
        }
        // Appends CR LF when missing, so the caster receives one complete line per call.
        val ggaLine = if (!gga.endsWith("\r\n")) {
            "$gga\r\n"
        } else {
            gga

        }
        try {
            // outputStream is null before connected runs and after close, and the call then
            // returns false.
            outputStream?.run {
                write(ggaLine.toByteArray())
                if (debug) {
                    logger.info("gga wrote: $gga")
                }
            } ?: run {
                return false
            }
        } catch (e: Exception) {
            logger.warn("publish gga error:{" + e.message + "}")
            return false
        }

        return true
    }

    /**
     * 断开连接，并标记为用户主动取消
     */
    fun disconnect() {
        logger.debug("disconnect in.")
        // Sent before userCancelled is set, because reportState drops every state once that flag
        // is true.
        if (isConnected()) {
            // 已连接时先通知断开状态
            reportState(-1)
        }
        logger.debug("start disconnect")
        userCancelled = true
        ntripConnected = false
        // false leaves workThread alone; closing the socket makes the blocked read in connected
        // throw, which ends the session loop.
        close(false)

        logger.debug("disconnected")
    }

    fun connect() {
        logger.debug("connecting... ")
        val address = InetSocketAddress(host, port)
        // Each call replaces the field that close and isConnected read.
        socket = Socket()
        val socket = this@NtripClient.socket!!
        //读取不设超时
        socket.soTimeout = 0
        try {
            // Waits up to 60 000 ms for the TCP handshake; a disconnect made meanwhile is noticed
            // right after, and the new socket is closed without any report.
            socket.connect(address, 60_000)
            if (userCancelled) {
                logger.debug("reconnected, but user cancelled")
                close(false)
                return
            }
        } catch (e: SocketTimeoutException) {
            logger.error("Socket connect timeout: ${e.message}")

            // Pings the target host and two fixed hosts and logs round-trip stats for diagnosis; a
            // failed ping is logged and the loop goes on.
            kotlin.arrayOf(host, "sdk.pnt.10086.cn", "rtk.ntrip.qxwz.com")
                .forEach {
                    try {
                        val ping = PingTool.ping(it)
                        logger.info("ping $it avg:${ping.avgTime},mdev:${ping.mdevTime}, min:${ping.minTime}, max:${ping.maxTime}")
                    } catch (e: IOException) {
                        logger.info("ping net error:${e.message}")
                    }
                }
            // The socket is closed before -100 is reported, and the return skips the session.
            close(true)
            reportState(-100)
            return
        } catch (e: SocketException) {
            // SocketTimeoutException is an IOException, so its catch has to stay before the
            // IOException one; both remaining paths report -102 and leave closing to the finally
            // block.
            reportState(-102)
        } catch (e: IOException) {
            reportState(-102)
        } finally {
            // Any path that left the socket unconnected closes it and returns, so connected
            // receives only a connected socket.
            if (!socket.isConnected) {
                close(true)
                return
            }
        }

        logger.info("Socket connected.")
        connected(socket)
    }

    private fun connected(socket: Socket) {
        try {
            inputStream = socket.getInputStream()
            outputStream = socket.getOutputStream()

            val authReq = buildRequest(mountPoint, user, password)

            // The request is written and one reply read before any RTCM is expected; a Pending or
            // Failure reply reports -2, and the finally block still closes.
            val authPass = authenticate(inputStream, outputStream, authReq)
            if (!authPass) {
                reportState(-2)
                return
            }
            ntripConnected = true
            reportState(0)

            val buffer = ByteArray(4096)
            if (debug) {
                logger.debug("ntrip connected")
            }
            while (!userCancelled) {
                // Blocks with no timeout until data arrives; a null inputStream, left by close on
                // another thread, ends the loop.
                val len = inputStream?.read(buffer) ?: break
                if (len == -1) {
                    logger.debug("ntrip read error length -1")
                    break
                }
                // Data read after disconnect is discarded rather than reported.
                if (userCancelled) {
                    break
                }
                // buffer is reused by the next read while callbacks run later on callbackExecutor,
                // so each chunk gets its own copy of exactly len bytes.
                val chunk = ByteArray(len)
                System.arraycopy(buffer, 0, chunk, 0, len)
                if (debug) {
                    logger.debug("read rtcm data len:$len")
                }
                reportRtcm(chunk)
            }
        } catch (e: SocketTimeoutException) {
            reportState(-101)
            logger.error("Socket connection timeout.")
        } catch (e: ConnectException) {
            reportState(-102)
            logger.debug("service error")
        } catch (e: InterruptedException) {
            logger.warn("User cancelled connect on sleep[userCancelled: $userCancelled + \"].")
        } catch (e: SocketException) {
            e.printStackTrace()
            logger.error("userCancelled:$userCancelled, Socket error:${e.message}")

            // After disconnect this path is also taken when the closed socket breaks the read, but
            // reportState drops it because userCancelled is already true.
            reportState(-999)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs however the loop ends, so the socket is released after success, failure or
            // cancel.
            endConnected()
        }
    }

    private fun endConnected() {
        // Reports -3 only when the stream ended or failed by itself after login; a user disconnect
        // or a failed login skips it.
        if (!userCancelled && ntripConnected) {
            reportState(-3)
        }
        close(true)
    }

    fun authenticate(input: InputStream?, output: OutputStream?, request: ByteArray): Boolean {
        // A null output sends nothing, but the reply is still read when input exists.
        output?.apply {
            LoggerFactory.getLogger(OutputStream::class.java).debug("start write auth info.")
            write(request)
            flush()
        }
        val response = ByteArray(1024)
        // One read of at most 1024 bytes must hold the status line; a reply split over several
        // reads parses as Pending and fails the login. A null input or a read of -1 also gives
        // false.
        input?.read(response)?.let {
            logger.debug("read ntrip auth resp len=$it.")
            if (parseAuthResponse(response, it) != Outcome.Success) {
                logger.debug("ntrip auth failed.")
                return false
            }
            return true
        }
        return false
    }

    fun newOperationThread(): Thread {
        // The thread is only created and named, not started or stored in workThread; when run it
        // calls connect and then waits for userCancelled.
        return Thread { connectAndReadTask(this) }.apply {
            name = "ntrip-operation-t"
        }
    }

    fun reportState(state: Int) {
        logger.debug("state:$state")
        // States raised after disconnect are dropped; otherwise the callback runs on
        // callbackExecutor, so its thread and ordering depend on that executor.
        if (userCancelled) {
            return
        }
        callbackExecutor.execute {
            NtripClient.notifyState(this, state)
        }
    }

    fun reportRtcm(data: ByteArray) {
        if (userCancelled) {
            return
        }
        callbackExecutor.execute {
            NtripClient.notifyRtcm(this, data)
        }
    }

    fun close(shouldInterruptThread: Boolean) {
        // Taken before closing, so the debug line is logged only when this call closed a socket
        // that was still open.
        val wasClosed = this.socket?.isClosed ?: true
        if (shouldInterruptThread) {
            try {
                this@NtripClient.workThread?.apply {
                    // Only a live thread is interrupted; the field is cleared either way, so a
                    // later close does not touch it again.
                    if (this.isAlive) {
                        //通知连接线程中止
                        interrupt()
                    }
                }
                this@NtripClient.workThread = null

            } catch (e: InterruptedException) {
            }
        }
        try {
            inputStream?.close()
            outputStream?.close()
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            this@NtripClient.inputStream = null
            this@NtripClient.outputStream = null
            this@NtripClient.socket = null
        }

        if (!wasClosed) {
            logger.debug("closed, userCancelled:$userCancelled")
        }
    }

}
