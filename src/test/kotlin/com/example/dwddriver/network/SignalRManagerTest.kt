package com.example.dwddriver.network

import androidx.test.core.app.ApplicationProvider
import com.example.dwddriver.stub.StubBackend
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SignalRManagerTest {
    private val backend = StubBackend()
    private lateinit var baseUrl: String

    @Before fun start() {
        baseUrl = backend.start()
        System.setProperty("dwd.baseUrl", baseUrl)
    }

    @After fun stop() {
        SignalRManager.removeListener()
        SignalRManager.disconnect()
        backend.shutdown()
        System.clearProperty("dwd.baseUrl")
    }

    @Test
    fun onlineDriverReceivesNewBookingAsIncomingOffer() {
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
        SignalRManager.connect(ApplicationProvider.getApplicationContext(), "driver-1", 2)
        SignalRManager.setListener { action, data -> events.add(action to data) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!(backend.hasGroup("pool-2") && backend.hasGroup("user-driver-1")) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(SignalRManager.isConnected())

        val booking = JSONObject().put("pickupAddress", "Agra Fort").put("dropAddress", "Taj Mahal").put("serviceMode", 2)
            .put("vehicle", JSONObject().put("brand", "Maruti").put("model", "Dzire").put("regNumber", "UP80 AB 1234"))
        OkHttpClient().newCall(Request.Builder().url(baseUrl + "api/admin/create-booking")
            .post(booking.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()

        val (action, data) = events.poll(10, TimeUnit.SECONDS)!!
        assertEquals("IncomingOffer", action)
        assertEquals("Agra Fort", data.getString("pickupAddress"))
        assertEquals("Dzire", data.getJSONObject("vehicle").getString("model"))
        assertTrue(data.getInt("bookingId") > 0)
    }
}
