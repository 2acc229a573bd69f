/*
 * Connects a device to a cloud service for differential data and passes that data and numeric
 * status codes to an app callback. connect() resets the state and queues runConnectFlow on a
 * single-thread executor. That flow checks the service area, fetches capabilities and NTRIP
 * credentials, then opens an NtripClient whose state codes come back through stateCallback, which
 * may reconnect or report. Incoming data and status codes are posted to a Handler and delivered on
 * its looper, with data optionally wrapped into frames first. The volatile state field orders the
 * flow: each step checks isNextState before advancing, so disconnect() or a new connect() stops a
 * running flow at its next check.
 */
package com.quavavel.luowang.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.netutil.UnsupportedException
import app.ntrip.ClientHolder
import app.ntrip.NtripClient
import com.quavavel.luowang.cloud.base.CloudResult
import com.quavavel.luowang.internal.AuthResult
import com.quavavel.luowang.internal.NtripAuth
import util.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import parse.CloudLwApi
import request.HttpRequester
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Instances come only from Builder.create(), which first checks that the device keys are set.
 */
class LuoWangeClient private constructor(private val config: ClientConfig) : IDifferentialDataClient {
    private val logger: Logger = LoggerFactory.getLogger(LuoWangeClient::class.java)
    private val callback: DifferentialDataClientCallback?
    private val api: CloudLwApi
    private val handler: Handler
    /**
     * The connect flow, every cloud upload and the release notice run on this one thread in
     * submission order, and it is also handed to NtripClient; a reconnect() wait running here
     * delays everything queued behind it.
     */
    private val executor: ExecutorService
    private val stateCallback: (Int) -> Unit
    private val rtcmCallback: (ByteArray) -> Unit

    /**
     * Last status delivered to the callback; handleMessage passes it as the old value and then
     * replaces it.
     */
    @Volatile
    private var status: Int = 0
    private var capabilityList: List<Capability>? = null
    private var ntripAuth: NtripAuth? = null
    private var ntripClient: NtripClient? = null
    /**
     * Kept so reconnect() can repeat the last connect() with the same position.
     */
    var options: ConnectOptions? = null

    /**
     * Set by disconnect() and briefly inside connect(); a reconnect wait that sees it returns
     * without reconnecting.
     */
    @Volatile
    private var released = false
    private var authFailureRetried = false
    /**
     * Values seen here: -2 after disconnect(), -1 and 0 inside connect(), 1 to 4 for the flow
     * steps, 5 once the stream reports 0, 6 during a reconnect wait.
     */
    @Volatile
    private var state = -1
    /**
     * True after the stream reports -3; while true, an HTTP failure in step 1 or 2 starts another
     * reconnect instead of only reporting.
     */
    private var retrying = false
    var deviceIsSearchingSatellite = false

    init {
        callback = config.callback
        api = CloudLwApi()

        // With no callbackHandler the main looper is used, so callbacks then run on the UI thread.
        handler = Handler(
            config.callbackHandler?.looper ?: Looper.getMainLooper()
        ) { msg -> handleMessage(msg) }

        // Stream code -2 alternates. The first time it uploads -301 and reconnects, and the next
        // time it reports -301 to the callback. authFailureRetried is set only after reconnect()
        // returns.
        stateCallback = { streamState: Int ->
            logger.debug("lw client state:" + streamState)

            val localState = state
            if (localState != -2 && localState != 4) {
                logger.debug("lw state is not connect, disconnect.")
            }

            if (streamState == -999) {
                reportError(999)
            } else if (streamState == -102) {
                reportError(-506)
            } else if (streamState == -100) {
                reportError(-211)
            } else {
                when (streamState) {
                    -3 -> {
                        // Set before reconnect() so that HTTP failures in the flow it restarts
                        // also retry.
                        retrying = true
                        reconnect()
                    }

                    -2 -> if (authFailureRetried) {
                        reportError(-301)
                        authFailureRetried = false
                    } else {
                        uploadStatus(-301)
                        reconnect()
                        authFailureRetried = true
                    }

                    -1 -> retrying = false
                    // The stream's 0 counts only after step 4: from state 4 the check gives 5 - 4
                    // = 1 and passes, but after disconnect() (-2) it gives 7 and is ignored.
                    0 -> if (isNextState(localState, 5)) {
                        setState(5)
                        reportError(101)
                        retrying = false
                    }
                }
            }
        }
        // Bytes are posted with code 1 so framing and the callback run on the handler's thread,
        // not on the thread that delivered them.
        rtcmCallback = { data: ByteArray ->
            val msg = Message.obtain(handler, 1, data)
            msg.sendToTarget()
        }

        executor = Executors.newSingleThreadExecutor()

        executor.execute { this.initialize() }
    }

    private fun initialize() {
    }

    private fun runConnectFlow(options: ConnectOptions) {
        // An exact 0,0 position counts as missing and reports -2 before any request is made.
        if (!isNextState(state, 1)) return
        if (options.latitude == 0.0 && options.longitude == 0.0) {
            logger.debug("param invalid.")
            reportError(-2)
            return
        }

        logger.debug("1. req in.service.")
        // disconnect() sets -2 from another thread; then 1 - (-2) = 3 fails this check and the
        // flow returns here.
        if (!isNextState(state, 1)) return
        setState(1)
        var result: CloudResult<*> = api.inService(config.dsk!!, options.latitude, options.longitude, options.height)
        val errorCode: Int = result.errorCode

        if (!result.isSuccess) {
            // A transport failure goes through reportHttpError; only while retrying does it also
            // start a reconnect, which blocks this executor thread for up to 5 s.
            if (!result.httpOk()) {
                logger.error("1. req inService rep: http failed:" + result.code)
                reportHttpError(result.code)
                if (retrying) {
                    reconnect()
                }
                return
            }
            // Error code 1 reports -215 and 2 reports -10003; any other code ends the flow with
            // only a log line.
            if (errorCode != 1) {
                if (errorCode == 2) {
                    reportError(-10003)
                }
            } else {
                reportError(-215)
            }
            logger.debug("1.1. req in.service error:"+errorCode)
            return
        }
        logger.debug("1.1. req in.service success")

        logger.debug("2. req getCapabilities")
        if (!isNextState(state, 2)) return
        setState(2)
        // deviceType must have been set on the Builder, since create() does not check it and this
        // line reads it with !!.
        result = api.getCapabilities(config.dsk!!, config.deviceType!!, config.deviceId!!)

        if (!result.isSuccess) {
            if (!result.httpOk()) {
                logger.error("2. req getCapabilities rep: http failed:" + result.code)
                reportHttpError(result.code)
                if (retrying) {
                    reconnect()
                }
                return
            }
            val errorCode = result.errorCode
            logger.error("2. req getCapabilities rep:failed:" + errorCode)
            // Error code 0 falls through to step 3; 112 reports -306, 130 reports -10002, and any
            // other code ends the flow without a report.
            if (errorCode == 0) {

            } else if (errorCode == 112) {
                reportError(-306)
                return
            } else if (errorCode == 130) {
                reportError(-10002)
                return
            } else {
                return
            }
        }

        if (!isNextState(this.state, 3)) return
        setState(3)
        val authResult = result.result as AuthResult

        logger.debug("3. cap match.")
        if (authResult.capabilities == null) {
            logger.error("3. error cap null")
            reportError(-205)
            return
        }

        var capability: Capability? = null

        // The list is kept even when later checks fail, so getCapabilities() still returns it.
        this.capabilityList = authResult.capabilities
        val capabilityIterator = authResult.capabilities.iterator()
        while (capabilityIterator.hasNext()) {
            val next = capabilityIterator.next()
            // Only the first capability named NOSR is used.
            if ("NOSR" == next.getCapName()) {
                capability = next
                break
            }
        }

        if (capability == null) {
            logger.error("3. error cap null nosr")
            reportError(-212)
            return
        }

        this.ntripAuth = authResult.auth
        // Any missing credential, or a port outside 0 to 65535, reports -204; port 0 passes.
        if (this.ntripAuth == null || StringUtils.isBlank(this.ntripAuth!!.host) || StringUtils.isBlank(
                this.ntripAuth!!.source
            ) || StringUtils.isBlank(this.ntripAuth!!.user) || StringUtils.isBlank(this.ntripAuth!!.password) || this.ntripAuth!!.port < 0 || this.ntripAuth!!.port > 65535
        ) {
            logger.error("3. error cap param.")
            reportError(-204)
            return
        }

        val capabilityState = capability.getState()
        // Only state 0 continues; 1, 3 and 9 report -216, -217 and -218, and any other value ends
        // the flow with only a log line.
        if (capabilityState == 0) {

        } else if (capabilityState == 1) {
            reportError(-216)
            return
        } else if (capabilityState == 3) {
            reportError(-217)
            return
        } else if (capabilityState == 9) {
            reportError(-218)
            return
        } else {
            logger.error("3. error cap state error:" + capabilityState)
            return
        }

        logger.debug("check next connect")
        if (!isNextState(state, 4)) return
        setState(4)
        logger.debug("4. connect LW")
        // 201 is reported before the stream opens; the stream's later 0 moves the state to 5 and
        // reports 101.
        reportError(201)

        val ntripAuth = this.ntripAuth
        if (ntripAuth != null) {
            val host = ntripAuth.host
            val port = ntripAuth.port
            val source = ntripAuth.source
            val user = ntripAuth.user
            val password = ntripAuth.password

            // ClientHolder.client is one shared slot, so opening here closes whatever NtripClient
            // it still holds, including one opened by another LuoWangeClient.
            if (ClientHolder.client != null) ClientHolder.client!!.close(true)
            val client = NtripClient(
                host,
                port,
                source,
                user,
                password,
                this.stateCallback,
                this.rtcmCallback,
                this.executor
            )
            ClientHolder.client = client
            ntripClient = client

            if (client.workThread != null) client.close(true)
            val logger = LoggerFactory.getLogger(NtripClient::class.java)
            logger.debug("Start connect.")
            // Both flags are cleared before the operation thread starts, and the thread is
            // recorded so a later close can find it.
            client.userCancelled = false
            client.ntripConnected = false
            val thread = client.newOperationThread()
            thread.start()
            client.workThread = thread
        }
    }

    private fun sendReleaseNotice(ntripAuth: NtripAuth) {
        logger.debug("send release resource message to lw.")
        val user = ntripAuth.user
        val host = ntripAuth.host
        val dsk = config.deviceId!!

        // The third argument is config.deviceId, which setDeviceId also copies into dsk.
        api.disconnectNotice(user, host, dsk)
    }

    private fun uploadGga(gga: String) {
        logger.debug("upload gga:$gga")
        api.uploadGga(config.dsk!!, gga)

        // The time is stamped when the queued upload runs, not when receiveGga queues it, so
        // sentences arriving before this line runs all pass the 5 s check.
        lastUploadTime = System.currentTimeMillis()
    }

    private fun pushGga(ntripClient: NtripClient, gga: String) {
        ntripClient.publishGga(gga)
    }

    private fun sendStatusUpload(status: Int) {
        api.uploadStatus(config.dsk!!, status)
    }

    /**
     * The state leaves 6 here, so a pending reconnect wait exits. The state goes -1 and then 0,
     * which allows step 1.
     */
    override fun connect(options: ConnectOptions) {
        // The volatile status, state and released fields are written here from the caller's thread
        // while the executor may still be running an older flow.
        this.options = options

        // Resetting status makes the next onStatusChanged pass 0 as the old value.
        this.status = 0
        this.setState(-1)
        // released is true only while the old stream is torn down, so a reconnect wait on another
        // thread that samples it then returns.
        this.released = true
        logger.debug("release")
        this.ntripClient?.disconnect()
        this.released = false

        this.setState(0)
        // The flow is queued behind any uploads or reconnect wait already on the executor.
        executor.execute { runConnectFlow(options) }
    }

    // 获取能力模型列表
    override fun getCapabilities(): List<Capability> {
        // Before step 3 of a connect flow has run, this returns an empty list. Each call copies
        // every capability that step 3 received.
        val capabilityIterator = (this.capabilityList ?: return emptyList()).iterator()

        val list: MutableList<Capability> = ArrayList<Capability>()
        while (capabilityIterator.hasNext()) {
            val next = capabilityIterator.next()

            val capability = Capability()
            capability.setCapName(next.getCapName())
            capability.setExpireTime(next.getExpireTime())
            capability.setState(next.getState())
            list.add(capability)
        }
        return list
    }

    override fun disconnect() {
        logger.debug("disconnecting...")

        // Setting -2 first makes a running flow fail its next isNextState check and ends a
        // reconnect wait.
        setState(-2)
        this.released = true
        // A client that is not connected sends no -507 and no release notice, but its stream,
        // still connecting or waiting to reconnect, is ended.
        if (!isConnected()) {
            this.ntripClient?.disconnect()
            return
        }

        // The code -507 goes to the callback and the cloud, and the release notice is queued after
        // it.
        this.reportError(-507) //用户主动中断
        notifyRelease()

        this.ntripClient?.disconnect()
    }

    override fun putDeviceIsSearchingSatellite(isSearching: Boolean) {
        this.deviceIsSearchingSatellite = isSearching
    }

    override fun isConnected(): Boolean {
        return (if (this.ntripClient == null) false else this.ntripClient!!.isConnected())
    }


    override fun publishGga(gga: String) {
        // Nothing is uploaded or pushed unless the stream reports connected.
        if (!isConnected()) return

        receiveGga(gga)
        val ntripClient = this.ntripClient ?: return

        // The client is captured now, so a connect() that replaces ntripClient before this runs
        // does not redirect the push.
        this.executor.execute { this.pushGga(ntripClient, gga) }
    }


    override fun activateCapabilities(c: List<String>) {
        throw UnsupportedException()
    }

    override fun close() {
        disconnect()
        // shutdown() still runs already-queued work, such as the release notice, but any later
        // call that queues work, such as connect() or reportError(), throws
        // RejectedExecutionException.
        executor.shutdown()
    }

    fun notifyRelease() {
        // Without credentials from step 3 no release notice is sent.
        val ntripAuth: NtripAuth = this.ntripAuth ?: return
        executor.execute { sendReleaseNotice(ntripAuth) }
    }

    /**
     * This blocks the calling thread for up to 5 s, checking released and the state once per
     * second, so disconnect() or connect() can cancel it. No reconnect happens while the device is
     * searching for satellites.
     */
    fun reconnect() {
        logger.debug("reconnecting...")

        this.setState(6)
        for (i in 0..4) {
            if (this.released || this.state != 6) {
                this.retrying = false
                return
            }
            Thread.sleep(1000)
        }

        // While the device is searching, this call ends with the state still at 6.
        if (!this.deviceIsSearchingSatellite) {
            connect(this.options!!)
        }
    }

    fun receiveGga(gga: String) {
        logger.debug("receive gga:$gga")

        val currentTimeMillis = System.currentTimeMillis()
        // With an upload at 10000 ms, a sentence at 14000 ms is rejected (4000 < 5000) and one at
        // 15000 ms is accepted.
        if (currentTimeMillis - lastUploadTime < 5000) {
            logger.debug("reject gga.")
            return
        }

        executor.execute { uploadGga(gga) }
    }

    fun reportError(status: Int) {
        // The callback message is posted before the status upload is queued; the two finish on
        // different threads, in no fixed order.
        val msg = Message.obtain(handler, 2, status)
        msg.sendToTarget()

        uploadStatus(status)
    }

    fun reportHttpError(httpCode: Int) {
        var status: Int = httpCode
        // 404 maps to -3, 503 to -401, and anything unlisted, such as 200 or 302, to 999.
        if (400 <= status && status < 500) {
            status = -3
        } else if (status == -10000) {
            status = -101
        } else if ((500 <= status && status < 601) || status == -10001) {
            status = -401
        } else if (status == -10002) {
            status = -402
        } else {
            status = 999
        }
        reportError(status)
    }

    fun uploadStatus(status: Int) {
        logger.info("upload status:$status")

        executor.execute { sendStatusUpload(status) }
    }

    fun isNextState(current: Int, next: Int): Boolean {
        // Only forward jumps of more than one are refused: (0,1) and (6,1) pass, while (-1,1)
        // gives 2 and (-2,1) gives 3 and fail.
        return next - current <= 1
    }

    fun setState(state: Int) {
        logger.debug("set state:" + state)
        this.state = state
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            1 -> {
                if (callback != null) {
                    var data = msg.obj as ByteArray
                    if (config.sinoReceiver) {
                        val len = data.size
                        // Each frame is "$$VD", the byte 0x18, a length byte, up to 55 payload
                        // bytes, an XOR checksum, then CR LF, so a full frame is 9 + 55 = 64
                        // bytes. For 120 input bytes: maxCnt = 2, lastLen = 10, and the output is
                        // 2*64 + 10 + 9 = 147 bytes; for 110 bytes it is 2*64 = 128.
                        val maxCnt = len / 55 // 最大帧数
                        // For an exact multiple of 55, lastLen is 0 and no partial frame is added;
                        // an empty input gives a zero-length array, the loop is skipped and the
                        // callback still receives it.
                        val lastLen = len % 55 // 最后一帧长度

                        val sinoArray = ByteArray(maxCnt * 64 + if (lastLen == 0) 0 else lastLen + 9)

                        // The buffer is reused for every frame; each frame copies only its first 9
                        // + length bytes, so leftovers from a longer frame never reach the output.
                        val sinoBuf = ByteArray(64)
                        sinoBuf[0] = '$'.toByte()
                        sinoBuf[1] = '$'.toByte()
                        sinoBuf[2] = 'V'.toByte()
                        sinoBuf[3] = 'D'.toByte()
                        sinoBuf[4] = 0x18 // 24

                        var remainingLength = len // 剩余的长度
                        var currentFrameCount = 0 // 当前帧数

                        while (remainingLength != 0) {
                            var length: Byte = 55

                            if (remainingLength <= 55) {
                                length = remainingLength.toByte()
                                remainingLength = 0
                            } else {
                                remainingLength -= 55
                            }

                            sinoBuf[5] = length
                            // Frame n reads input from offset n * 55 and is written to output
                            // offset n * 64.
                            System.arraycopy(data, currentFrameCount * 55, sinoBuf, 6, length.toInt())

                            var checksum = 0
                            // The checksum XORs bytes 2 through 5 + length, that is "VD", 0x18,
                            // the length byte and the payload; the two '$' bytes are left out.
                            for (it in 2 until 6 + length) { // checksum
                                checksum = checksum xor sinoBuf[it].toInt()
                            }

                            sinoBuf[6 + length] = checksum.toByte()
                            sinoBuf[7 + length] = '\r'.toByte()
                            sinoBuf[8 + length] = '\n'.toByte()

                            System.arraycopy(sinoBuf, 0, sinoArray, currentFrameCount * 64, 9 + length)
                            currentFrameCount++
                        }

                        data = sinoArray
                    }
                    callback.onDifferentialDataReceived(this, data)
                }
                return true
            }

            2 -> {
                val statusValue = msg.obj as Int
                // The callback receives the previous status and then the new one, and only after
                // that is the field updated.
                callback?.onStatusChanged(this, status, statusValue)
                status = statusValue
                return true
            }

            else -> return false
        }
    }

    class ClientConfig(context: Context) {
        var deviceType: String? = null
        var deviceId: String? = null

        var dsk: String? = null
        var dss: String? = null

        /**
         * When true, handleMessage wraps incoming data into "$$VD" frames before the callback.
         */
        var sinoReceiver: Boolean = false
        var callbackHandler: Handler? = null
        var callback: DifferentialDataClientCallback? = null
    }

    class Builder(context: Context) {
        val config: ClientConfig
        var appVersion: String = ""

        init {
            this.config = ClientConfig(context)
        }

        fun setDeviceType(deviceType: String): Builder {
            if (StringUtils.isBlank(deviceType)) {
                throw IllegalArgumentException("deviceType is blank")
            }
            this.config.deviceType = deviceType
            return this
        }

        fun setDeviceId(deviceId: String): Builder {
            if (StringUtils.isBlank(deviceId)) {
                throw IllegalArgumentException("deviceId is blank")
            }
            this.config.deviceId = deviceId
            // One value fills deviceId, dss and dsk, so create() passes only after setDeviceId has
            // been called.
            this.config.dss = deviceId
            this.config.dsk = deviceId
            return this
        }

        fun setIsSinoReceiver(isQuavavelReceiver: Boolean): Builder {
            this.config.sinoReceiver = isQuavavelReceiver
            return this
        }

        fun setAppVersion(appVersion: String): Builder {
            this.appVersion = appVersion
            return this
        }

        fun setCallback(
            callback: DifferentialDataClientCallback,
            callbackHandler: Handler?
        ): Builder {
            this.config.callback = callback
            this.config.callbackHandler = callbackHandler
            return this
        }

        fun create(): LuoWangeClient {
            if (StringUtils.isBlank(config.dsk) || StringUtils.isBlank(config.dss)) {
                throw IllegalArgumentException("auth failed by dsk or dss is blank")
            }
            // These values are set on HttpRequester itself, not per client, so the last create()
            // decides them for every client.
            HttpRequester.appId = "YOUR_APP_ID"
            HttpRequester.secret = "YOUR_APP_SECRET"
            HttpRequester.appVersion = this.appVersion

            return LuoWangeClient(config)
        }
    }
    companion object {
        /**
         * Shared by every client, so a GGA upload from any instance delays uploads from all others
         * by 5 s.
         */
        private var lastUploadTime: Long = 0
    }
}
