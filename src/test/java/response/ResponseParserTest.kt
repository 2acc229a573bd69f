/*
 * Feeds ResponseParser in-memory OkHttp responses, with no network. encoded wraps a JSON text as
 * MIME Base64 inside a data field. The cases cover a non-200 status, a decoded reply whose
 * errorcode, message and data are read, the plain code field used when errorcode is absent, and
 * two inputs that throw.
 */
package response

import com.alibaba.fastjson.JSON
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Base64

class ResponseParserTest {

    private fun reply(code: Int, body: String): Response = Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/DiffServer/inService").build())
        .protocol(Protocol.HTTP_1_1)
        .code(code)
        .message("")
        .body(body.toResponseBody("application/json".toMediaType()))
        .build()

    private fun encoded(json: String) =
        "{\"data\":\"" + Base64.getMimeEncoder().encodeToString(json.toByteArray()).replace("\r\n", "\\n") + "\"}"

    @Test
    fun nonOkReplyGivesOnlyItsCode() {
        val response = ResponseParser.parse(reply(404, "not found"), true)!!
        assertEquals(404, response.code)
        assertEquals(0, response.errorCode)
        assertEquals(null, response.data)
    }

    @Test
    fun encodedReplyGivesErrorCodeMessageAndData() {
        // long enough for the Base64 text to be wrapped in lines
        val payload = "{\"auth\":{\"host\":\"127.0.0.1\",\"source\":\"MP01\",\"user\":\"u\",\"password\":\"p\"},\"capabilities\":[]}"
        val json = "{\"errorcode\":7,\"code\":3,\"message\":\"ok\",\"data\":$payload}"
        val response = ResponseParser.parse(reply(200, encoded(json)), true)!!
        assertEquals(200, response.code)
        assertEquals(7, response.errorCode)
        assertEquals("ok", response.message)
        // Compared as parsed objects, so key order and spacing inside data don't matter.
        assertEquals(JSON.parseObject(payload), JSON.parseObject(response.data))

        // Above, errorcode 7 won over code 3; here code alone gives 112.
        val short = ResponseParser.parse(reply(200, encoded("{\"code\":112}")), true)!!
        assertEquals(112, short.errorCode)
    }

    @Test
    fun missingCodeAndBadBase64Throw() {
        assertThrows(IllegalArgumentException::class.java) {
            ResponseParser.parse(reply(200, encoded("{\"message\":\"x\"}")), true)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The padding sign sits in the middle of the text, which the decoder refuses.
            ResponseParser.parse(reply(200, "{\"data\":\"eyJj=b2Rl\"}"), true)
        }
    }
}
