/*
 * Turns an OkHttp reply into an HttpResponse. A non-200 status returns at once with only that
 * status, an empty body yields null, and otherwise the body is parsed as JSON. When base64Decode
 * is set, the data field of that JSON is decoded by a hand-written Base64 state machine, and the
 * decoded text replaces the body before the final parse. That parse takes the code from errorcode
 * or code and also reads message and data. Malformed Base64, a missing code or a non-numeric code
 * throws, and CloudClient.send turns that into -9999.
 */
package response

import com.alibaba.fastjson.JSON
import app.http.HttpResponse
import app.ntrip.Base64
import okhttp3.Response
import java.nio.charset.Charset

object ResponseParser {
    fun parse(httpResponse: Response, base64Decode: Boolean): HttpResponse? {
        if (httpResponse.code != 200) {
            return HttpResponse(httpResponse.code)
        }
        // Reading bytes consumes the body, so it can be read only once.
        var responseStr = String(httpResponse.body!!.bytes(), Charset.forName("utf-8"))
        if (responseStr.isEmpty()) return null
        if (base64Decode) {
            val encodedData =
                    JSON.parseObject(responseStr).getString("data")
            val input = encodedData.toByteArray()
            val end = input.size
            // Upper bound on the output: every four characters give at most three bytes, so 8
            // characters allow 6 bytes. Skipped or padding characters leave the result shorter,
            // and it is trimmed below.
            var temp = ByteArray(end * 3 / 4)
            val decodeTable = Base64.Decoder.DECODE
            var p = 0
            // state counts the characters taken in the current group of four. 4 means one padding
            // mark was seen after two characters, and 5 means the group is closed by padding,
            // after which only skipped characters are allowed.
            var state = 0
            var value = 0
            var op = 0
            var valid = true
            // table entries: -2 marks padding, -1 a character to skip
            decoding@ while (p < end) {
                if (state == 0) {
                    // fast path over whole groups of four characters
                    while (p + 4 <= end) {
                        // Packs four 6-bit values into a 24-bit value, written high byte first.
                        // Any skip or padding entry is negative and sets the sign bit of the
                        // combined value, so the loop falls back to the character-by-character
                        // path below.
                        value = (decodeTable[input[p].toInt() and 0xff] shl 18) or
                                (decodeTable[input[p + 1].toInt() and 0xff] shl 12) or
                                (decodeTable[input[p + 2].toInt() and 0xff] shl 6) or
                                decodeTable[input[p + 3].toInt() and 0xff]
                        if (value < 0) break
                        temp[op + 2] = value.toByte()
                        temp[op + 1] = (value shr 8).toByte()
                        temp[op] = (value shr 16).toByte()
                        op += 3
                        p += 4
                    }
                    if (p >= end) break@decoding
                }
                val d = decodeTable[input[p++].toInt() and 0xff]
                when (state) {
                    0 -> if (d >= 0) {
                        value = d
                        state++
                    } else if (d != -1) {
                        valid = false
                        break@decoding
                    }
                    1 -> if (d >= 0) {
                        value = (value shl 6) or d
                        state++
                    } else if (d != -1) {
                        valid = false
                        break@decoding
                    }
                    2 -> if (d >= 0) {
                        value = (value shl 6) or d
                        state++
                    } else if (d == -2) {
                        // Two characters followed by padding hold 12 bits, and the top 8 of them
                        // form one byte.
                        temp[op++] = (value shr 4).toByte()
                        state = 4
                    } else if (d != -1) {
                        valid = false
                        break@decoding
                    }
                    3 -> if (d >= 0) {
                        value = (value shl 6) or d
                        temp[op + 2] = value.toByte()
                        temp[op + 1] = (value shr 8).toByte()
                        temp[op] = (value shr 16).toByte()
                        op += 3
                        state = 0
                    } else if (d == -2) {
                        // Three characters followed by padding hold 18 bits, giving two bytes.
                        temp[op + 1] = (value shr 2).toByte()
                        temp[op] = (value shr 10).toByte()
                        op += 2
                        state = 5
                    } else if (d != -1) {
                        valid = false
                        break@decoding
                    }
                    4 -> if (d == -2) {
                        state++
                    } else if (d != -1) {
                        valid = false
                        break@decoding
                    }
                    5 -> if (d != -1) {
                        valid = false
                        break@decoding
                    }
                }
            }
            if (valid) {
                // Input that ends mid-group without padding is accepted: two leftover characters
                // give one byte and three give two. A lone character, or a single padding mark
                // after two characters, is rejected.
                when (state) {
                    1, 4 -> valid = false
                    2 -> temp[op++] = (value shr 4).toByte()
                    3 -> {
                        temp[op++] = (value shr 10).toByte()
                        temp[op++] = (value shr 2).toByte()
                    }
                }
            }
            if (!valid) {
                throw IllegalArgumentException("bad base-64")
            }
            // For example, 8 characters ending in two padding marks leave op at 4, so the 6-byte
            // buffer is cut to 4.
            if (op != temp.size) {
                temp = temp.copyOf(op)
            }
            responseStr = String(temp, Charset.forName("utf-8"))
        }

        JSON.parseObject(responseStr).run {
            // errorcode wins when both are present; message and data default to empty strings.
            val code = getString("errorcode") ?: getString("code")
            val msg = getString("message") ?: ""
            val data = getString("data") ?: ""
            if (code == null) {
                throw IllegalArgumentException("no param code")
            } else {
                // The HTTP status is passed alongside the parsed code, and code.toInt() throws
                // NumberFormatException if the code is not numeric.
                return HttpResponse(
                        httpResponse.code,
                        code.toInt(),
                        msg,
                        data
                )
            }
        }
    }
}
