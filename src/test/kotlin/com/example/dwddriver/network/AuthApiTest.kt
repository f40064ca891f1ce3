/*
 * Drives AuthApi's login and verifyOtp against a MockWebServer, one canned reply per call, and
 * compares ok, json and message. A 2xx reply succeeds on "Status":"SUCCESS" or "Success":true. A
 * lowercase "status" outranks "Status", and a false "success" keeps the server's message and body.
 * HTTP errors, unparseable bodies and a dead server give false with endpoint-specific messages.
 */
package com.example.dwddriver.network

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** AuthApi's success and error rules, for both of its calls. */
@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    /**
     * One server lives for the whole test; each call enqueues exactly one reply for it.
     */
    private val server = MockWebServer().apply { start() }

    @After fun stop() {
        server.shutdown()
        System.clearProperty("dwd.baseUrl")
    }

    private data class Reply(val ok: Boolean, val json: JSONObject?, val message: String)

    private fun call(verify: Boolean, response: MockResponse): Reply {
        /**
         * The base URL is set before every call so the API under test reaches this server.
         */
        System.setProperty("dwd.baseUrl", server.url("/").toString())
        server.enqueue(response)
        val replies = LinkedBlockingQueue<Reply>()
        if (verify) AuthApi().verifyOtp("9876543210", "dev", "token", "Android", "Pixel", "1.0") { ok, json, msg -> replies.add(Reply(ok, json, msg)) }
        else AuthApi().login("9876543210", "dev", "Pixel", "Android", "1.0") { ok, json, msg -> replies.add(Reply(ok, json, msg)) }
        /**
         * Replies arrive on another thread, so this waits up to 10 s; a missing reply fails at !!.
         */
        return replies.poll(10, TimeUnit.SECONDS)!!
    }

    private fun body(code: Int, text: String) = MockResponse().setResponseCode(code).setBody(text)

    @Test
    fun successNeedsStatusSuccessOrATrueFlag() {
        for (verify in listOf(false, true)) {
            assertTrue(call(verify, body(200, """{"Status":"SUCCESS"}""")).ok)
            assertTrue(call(verify, body(200, """{"Success":true}""")).ok)
            // The lowercase key wins over "Status".
            assertEquals(false, call(verify, body(200, """{"status":"failed","Status":"success"}""")).ok)
            val refused = call(verify, body(200, """{"success":false,"message":"Device blocked","userId":"u1"}"""))
            assertEquals(false, refused.ok)
            assertEquals("Device blocked", refused.message)
            assertEquals("u1", refused.json?.getString("userId"))
        }
        // A success with no message gets a default that differs by endpoint.
        assertEquals("Handshake Authorized", call(false, body(200, """{"success":true}""")).message)
        assertEquals("OTP Token Approved", call(true, body(200, """{"success":true}""")).message)
    }

    @Test
    fun errorsGiveFalseWithoutJson() {
        // A 500 fails even when the body says success, and json is null rather than the parsed
        // body.
        assertEquals(Reply(false, null, "Server Handshake Fault (HTTP 500)"), call(false, body(500, """{"success":true}""")))
        assertEquals(Reply(false, null, "Verification Gateway Error (HTTP 401)"), call(true, body(401, "")))
        // A 200 reply whose body is not JSON also fails, with a parsing message instead of the
        // HTTP code.
        val garbled = call(false, body(200, "<html>"))
        assertEquals(false, garbled.ok)
        assertTrue(garbled.message.startsWith("Handshake Payload Parsing Exception"))
        assertTrue(call(true, body(200, "")).message.startsWith("OTP Serialization/Extraction Fault"))
        // Once the server is shut down the connection is refused, so the reply comes from the
        // network-failure path.
        server.shutdown()
        assertTrue(call(false, body(200, "{}")).message.startsWith("Network Connectivity Failure"))
    }
}
