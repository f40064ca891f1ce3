/*
 * Keeps the app in the foreground while the driver is online so GPS fixes keep coming. onCreate
 * posts an ongoing notification and registers the listener on the main looper, and onDestroy
 * unregisters it. Each fix is sent through DriverApi with the session's user, active booking and
 * running distance. The volatile running flag in the companion lets other code ask whether the
 * service is up.
 */
package com.example.dwddriver.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.dwddriver.R
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.utils.SessionManager

/**
 * Foreground service that runs while the driver is online: each GPS fix is posted to the server
 * and broadcast to the app as LOCATION_UPDATE (extras latitude and longitude).
 */
class LocationUpdateService : Service() {

    companion object {
        private const val CHANNEL_ID = "driver_location"
        private const val NOTIFICATION_ID = 1101
        /**
         * Passed with a minimum distance of 0, so fixes keep arriving about every 5 s even when
         * the car is standing still.
         */
        private const val MIN_INTERVAL_MS = 5000L

        /**
         * Volatile so a read from another thread sees the latest write; it is set in onCreate and
         * cleared in onDestroy.
         */
        @Volatile private var running = false
        fun isRunning(): Boolean = running
    }

    private val api = DriverApi()
    private lateinit var locationManager: LocationManager

    private val listener = LocationListener { location: Location ->
        val session = SessionManager.getInstance(this)
        sendBroadcast(Intent("LOCATION_UPDATE").apply {
            // Only this app's receivers get the fix.
            setPackage(packageName)
            putExtra("latitude", location.latitude)
            putExtra("longitude", location.longitude)
        })
        api.updateLocation(session.userGuid, session.getActiveBookingId(), location.latitude, location.longitude, session.runningDistanceKm)
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        val manager = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Location updates", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("You are online and sharing your location")
            .setSmallIcon(R.drawable.placeholder_user)
            .setOngoing(true)
            .build()
        // Promotes the service before location updates are requested, so it runs as foreground
        // from the start.
        startForeground(NOTIFICATION_ID, notification)

        locationManager = getSystemService(LocationManager::class.java)
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.e("LOCATION_SERVICE", "Location permission missing: ${e.message}")
        }
    }

    /**
     * START_STICKY has the system recreate the service after killing it, and onCreate then
     * registers the listener again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // locationManager is assigned in onCreate, which has always run before onDestroy.
        locationManager.removeUpdates(listener)
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
