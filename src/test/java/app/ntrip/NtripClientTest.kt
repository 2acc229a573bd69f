/*
 * Checks NtripClient's two socket-free helpers: the bytes of the login request, and how the first
 * bytes of a caster's reply are classed.
 */
package app.ntrip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NtripClientTest {

    @Test
    fun buildRequestCarriesBasicAuthAndEndsTheHeaderBlock() {
        val request = String(NtripClient.buildRequest("MP01", "user", "pass"))
        assertTrue(request.startsWith("GET /MP01 HTTP/1.0\r\n"))
        // "dXNlcjpwYXNz" is Base64 of "user:pass"
        assertTrue(request.endsWith("\r\nAuthorization: Basic dXNlcjpwYXNz\r\n\r\n"))

        // An empty user drops the Authorization header, yet the block must still close with a
        // blank line after Connection: close.
        val anonymous = String(NtripClient.buildRequest("MP01", "", "pass"))
        assertFalse(anonymous.contains("Authorization"))
        assertTrue(anonymous.endsWith("Connection: close\r\n\r\n"))
    }

    @Test
    fun parseAuthResponseTellsSuccessFailureAndPending() {
        fun parse(text: String) = text.toByteArray().let { NtripClient.parseAuthResponse(it, it.size) }
        assertEquals(Outcome.Success, parse("ICY 200 OK\r\n\r\n"))
        assertEquals(Outcome.Failure, parse("HTTP/1.0 401 Unauthorized\r\n\r\n"))
        assertEquals(Outcome.Pending, parse("SOURCETABLE\r\n"))
        // Only the first length bytes count: sixteen zero bytes with length 0 are still pending.
        assertEquals(Outcome.Pending, NtripClient.parseAuthResponse(ByteArray(16), 0))
    }
}
