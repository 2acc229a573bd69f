/*
 * Sends a cloud API call and turns every outcome into an HttpResponse. send logs the parameters,
 * hands them to HttpRequester.execute and passes the raw reply to ResponseParser.parse. Before the
 * request is built, HttpRequester creates a ParamEncoder over the same values. It serializes them
 * to JSON without the token entry and stores the Base64 form in its encoded field. Failures
 * anywhere along this path surface as exceptions, which send maps to negative status codes instead
 * of rethrowing.
 */
package api

import com.alibaba.fastjson.JSON
import app.http.DataMap
import app.http.HttpMethod
import app.http.HttpResponse
import app.netutil.HexUtils
import app.ntrip.Base64
import org.slf4j.LoggerFactory
import request.HttpRequester
import response.ResponseParser
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.security.MessageDigest

object CloudClient {
    @JvmStatic
    fun send(apiMethod: String, parameterBody: DataMap): HttpResponse? {
        val apiUrl = HttpRequester.apiUrl
        val requestMethod = HttpMethod.POST
        val queryParams: Map<String, String>? = null
        val encode = true

        return try {
            LoggerFactory.getLogger(CloudClient::class.java).debug(
                    "<req api:{}{} \r\nparam = {}",
                    apiUrl,
                    apiMethod,
                    parameterBody.values?.filterKeys { it !in HttpRequester.sensitiveHeaders })
            val httpResponse = HttpRequester.execute(apiMethod, parameterBody, requestMethod, queryParams, encode)
            val response: HttpResponse? = ResponseParser.parse(httpResponse, encode)
            LoggerFactory.getLogger(CloudClient::class.java).debug(
                    ">resp api:resp:{}\r\n",
                    response)
            // An empty reply body makes parse return null, and throwing here routes that case to
            // the generic -9999 result below.
            if (response == null) {
                throw NullPointerException("response is null")
            }
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            // SocketTimeoutException must be tested before IOException because it is a subclass of
            // it; swapping the branches would report timeouts as -10000. Parsing errors such as a
            // missing code field fall through to -9999.
            when (e) {
                is SocketTimeoutException ->
                    // socket连接超时
                    HttpResponse(-10001)
                is IOException -> {
                    LoggerFactory.getLogger(CloudClient::class.java).error("request cloud io error!")
                    // 公网IO异常
                    HttpResponse(-10000)
                }
                else ->
                    // 其他异常
                    HttpResponse(-9999)
            }
        }
    }

    class ParamEncoder (val params: Map<String, Any>?) {
        val charset = "utf-8"
        var encoded: String? = null
        var failed: Boolean = false
        /**
         * Returns this so callers can chain encode().failed. Null or empty params give an empty
         * encoded string, and the digest is then taken over the secret alone.
         */
        fun encode(): ParamEncoder {
            var jsonString = ""
            if (params == null || params.isEmpty()) {
                encoded = ""
            } else {
                // Works on a copy, so removing token leaves the caller's map untouched;
                // HttpRequester sends token as a header instead.
                val tempMap: MutableMap<String, Any?> = HashMap(params)

                if (tempMap.containsKey("token")) {
                    tempMap.remove("token")
                }

                jsonString = JSON.toJSONString(tempMap)
                try {
                    encoded = String(
                            Base64.encode(jsonString.toByteArray(Charset.forName(charset)), 0),
                            Charsets.US_ASCII
                    )
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    LoggerFactory.getLogger(ParamEncoder::class.java).error("Encode 64 param error!")
                    failed = true
                    return this
                }
            }
            // the digest is taken over the plain JSON, not the Base64 text
            val digestInput = "${jsonString}${HttpRequester.secret}"
            try {
                val digest: MessageDigest = MessageDigest.getInstance("MD5")
                val md5 = digest.digest(digestInput.toByteArray(Charset.forName(charset)))
                HexUtils.toHex(md5)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                LoggerFactory.getLogger(ParamEncoder::class.java).error("Encrypt md5 param error!")
                failed = true
                return this
            }
            failed = false
            return this
        }
    }
}
