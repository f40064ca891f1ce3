/*
 * Checks GpsTripTracker against the shared session. The first fix only sets a baseline, and an
 * inaccurate fix is skipped. The running distance is stored in the session, so a fresh tracker
 * resumes it until startNewTrip clears it. Ending a trip sends whole kilometres to the stub
 * backend.
 */
package com.example.dwddriver.logic

import android.location.Location
import com.example.dwddriver.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class GpsTripTrackerTest : AppTestBase() {

    /**
     * Longitude stays at 78.0, so every move is north–south. A 0.009° step in latitude is about
     * 1000 m, which the 5 m tolerance below allows for.
     */
    private fun at(lat: Double, accuracy: Float = 5f) = Location("gps").apply { latitude = lat; longitude = 78.0; this.accuracy = accuracy }

    @Test
    fun firstFixIsTheBaselineAndInaccurateFixesAddNothing() {
        val tracker = GpsTripTracker(session)
        tracker.startNewTrip()
        tracker.onLocationUpdated(at(27.000))
        assertEquals(0f, tracker.totalDistanceMeters)
        // 45 m accuracy is rejected while the 5 m default is accepted, so the cut-off lies between
        // those values.
        tracker.onLocationUpdated(at(27.009, accuracy = 45f))
        assertEquals(0f, tracker.totalDistanceMeters)
        tracker.onLocationUpdated(at(27.009))
        assertEquals(1000.0, tracker.totalDistanceMeters.toDouble(), 5.0)
        assertEquals(tracker.getRunningDistanceKm(), session.runningDistanceKm)

        // A new tracker resumes from the session; startNewTrip clears it.
        assertEquals(tracker.totalDistanceMeters, GpsTripTracker(session).totalDistanceMeters, 0.5f)
        GpsTripTracker(session).startNewTrip()
        assertEquals(0f, session.runningDistanceKm)
    }

    @Test
    fun endTripSendsWholeKilometresTruncated() {
        val guid = signedInDriver(approved = true, serviceMode = 2)
        val id = tripInProgress(guid, serviceMode = 2)
        val tracker = GpsTripTracker(session)
        // 12,999 m is 12.999 km; the bill must show 12, not a rounded 13.
        tracker.resumeExistingTrip(12_999f)
        val reply = LinkedBlockingQueue<Pair<Boolean, String>>()
        tracker.endTripAndSendToServer(id, guid) { ok, msg -> reply.add(ok to msg) }
        // The reply comes on an OkHttp thread, so the queue waits up to 10 s; a timeout fails the
        // test at !!.
        assertEquals(true, reply.poll(10, TimeUnit.SECONDS)!!.first)
        assertEquals(12, backend.bookings[id]!!.bill!!.getInt("totalDistance"))
    }
}
