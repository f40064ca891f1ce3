package com.example.dwddriver.logic

import android.location.Location
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.utils.SessionManager

/**
 * Tracks the running trip distance via GPS.
 * Persists the accumulated distance through the session so it survives
 * screen navigation and app backgrounding.
 */
class GpsTripTracker(private val session: SessionManager) {

    private var lastLocation: Location? = null
    private val api = DriverApi()

    // Total accumulated distance in Meters (initialised from saved session)
    var totalDistanceMeters: Float = 0f
        private set

    init {
        // Resume from persisted value so distance doesn't reset on tab switch
        totalDistanceMeters = session.runningDistanceKm * 1000f
    }

    fun startNewTrip() {
        totalDistanceMeters = 0f
        session.clearRunningDistanceKm()
        lastLocation = null
    }

    /**
     * Resumes an existing trip with the given saved distance so it is not reset.
     */
    fun resumeExistingTrip(savedMeters: Float) {
        // The session is not written here; it keeps its old value until the next accepted fix.
        totalDistanceMeters = savedMeters
        // Do NOT reset lastLocation — let onLocationUpdated pick up fresh coordinates
    }

    fun onLocationUpdated(currentLocation: Location) {
        // Ignore poor accuracy GPS signals
        if (currentLocation.accuracy > 30f) return

        // The first accepted fix after construction or startNewTrip only sets the baseline; no
        // distance is added.
        if (lastLocation != null) {
            val dist = lastLocation!!.distanceTo(currentLocation)
            totalDistanceMeters += dist
            // Persist so it survives screen navigation and app backgrounding
            session.saveRunningDistanceKm(totalDistanceMeters / 1000f)
        }
        // Rejected low-accuracy fixes never reach here, so the baseline stays at the last accurate
        // point.
        lastLocation = currentLocation
    }

    fun getRunningDistanceKm(): Float = totalDistanceMeters / 1000f

    fun endTripAndSendToServer(bookingId: Int, driverGuid: String, callback: (Boolean, String) -> Unit) {
        // Truncates toward zero, so 2999 m sends 2 km.
        val actualKm = (totalDistanceMeters / 1000f).toInt()
        api.completeTrip(
            bookingId   = bookingId,
            driverGuid  = driverGuid,
            startKm     = 0,
            endKm       = actualKm,
            callback    = callback
        )
    }
}
