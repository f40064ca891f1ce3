/*
 * Checks the real-time path from a new booking to the driver's listener. Connecting as a driver
 * with service mode 2 must put the hub connection in the groups pool-2 and user-driver-1. A
 * booking then created for mode 2 must reach the listener as an IncomingOffer that carries the
 * booking's fields and a positive id.
 */
package com.example.dwddriver.network

import com.example.dwddriver.AppTestBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class SignalRManagerTest : AppTestBase() {

    @Test
    fun onlineDriverReceivesNewBookingAsIncomingOffer() {
        // Listener callbacks run off the test thread, so each event goes into a blocking queue
        // that the test polls with a timeout.
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
        SignalRManager.connect(app, "driver-1", 2)
        SignalRManager.setListener { action, data -> events.add(action to data) }
        // The booking is created only after both groups exist, so the driver is already in the
        // pool the offer goes to.
        waitUntil("pool joined") { backend.hasGroup("pool-2") && backend.hasGroup("user-driver-1") }
        assertTrue(SignalRManager.isConnected())

        admin("create-booking", JSONObject().put("pickupAddress", "Agra Fort").put("dropAddress", "Taj Mahal").put("serviceMode", 2)
            .put("vehicle", JSONObject().put("brand", "Maruti").put("model", "Dzire").put("regNumber", "UP80 AB 1234")))

        // poll returns null when nothing arrives within 10 seconds, and the !! then fails the
        // test.
        val (action, data) = events.poll(10, TimeUnit.SECONDS)!!
        assertEquals("IncomingOffer", action)
        assertEquals("Agra Fort", data.getString("pickupAddress"))
        assertEquals("Dzire", data.getJSONObject("vehicle").getString("model"))
        assertTrue(data.getInt("bookingId") > 0)
    }
}
