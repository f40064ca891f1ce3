/*
 * Runs the screen for a trip in progress. It reads booking and route details from the launching
 * intent, shows a map centred on the pickup point, and moves a driver marker as "LOCATION_UPDATE"
 * broadcasts arrive while the screen is resumed. Each usable position goes to GpsTripTracker, and
 * the running distance is saved to the session after every fix, so a recreated activity resumes
 * that distance instead of restarting it. In service mode 1, completing the trip first goes
 * through EndTripPhotoActivity, and its OK result re-enters the same completion path. Completion
 * sends the end odometer to DriverApi.endTrip; on success it clears the session trip state, stops
 * LocationUpdateService and opens BillActivity.
 */
package com.example.dwddriver.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.example.dwddriver.R
import com.example.dwddriver.logic.GpsTripTracker
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.services.LocationUpdateService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.ceil

/**
 * Implements OnMapReadyCallback so initMap can pass this activity to getMapAsync. All map drawing
 * waits for onMapReady to set googleMap.
 */
class ActiveTripActivity : BaseActivity(), OnMapReadyCallback {

    private lateinit var tvCustomerName: TextView
    private lateinit var tvCustomerPhone: TextView
    private lateinit var layoutCustomerContact: LinearLayout
    private lateinit var tvPickup: TextView
    private lateinit var tvDrop: TextView
    private lateinit var btnCompleteTrip: Button
    private lateinit var btnRecenter: ImageButton
    private lateinit var mapView: MapView

    private var googleMap: GoogleMap? = null
    private var driverMarker: Marker? = null
    /**
     * Built on first use, which happens in onCreate after super.onCreate, so getSession() is not
     * called while the activity is being constructed.
     */
    private val gpsTracker by lazy { GpsTripTracker(getSession()) }

    private var bookingId = 0
    private var startOdometer = 0
    /**
     * Holds 1 only until loadIntentData runs, which falls back to the session's mode when the
     * extra is absent.
     */
    private var serviceMode = 1
    private var customerPhone = ""
    
    private var pickupLat = 0.0
    private var pickupLng = 0.0
    private var dropLat = 0.0
    private var dropLng = 0.0

    /**
     * Written to and read from the instance-state bundle, so a recreated activity does not ask for
     * end photos again once they were accepted.
     */
    private var areEndPhotosUploaded = false
    private val SUPPORT_NUMBER = "910000000000"

    private lateinit var btnSupportCall: ImageButton
    private lateinit var btnSupportWhatsapp: ImageButton

    /**
     * Only RESULT_OK sets the flag and completes the trip. A cancelled photo screen leaves the
     * flag false, so the next tap launches it again.
     */
    private val endPhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            areEndPhotosUploaded = true
            handleTripCompletion()
        }
    }

    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val lat = intent?.getDoubleExtra("latitude", 0.0) ?: 0.0
            val lng = intent?.getDoubleExtra("longitude", 0.0) ?: 0.0

            // A zero in either coordinate counts as missing, since that is the extra's default.
            // Fixes that arrive before onMapReady are dropped entirely, so they add no distance
            // either.
            if (lat != 0.0 && lng != 0.0 && googleMap != null) {
                val location = Location("GPS").apply {
                    latitude = lat
                    longitude = lng
                    // The broadcast carries only latitude and longitude, so every fix is given the
                    // same fixed accuracy of 10 before it reaches the tracker.
                    accuracy = 10f
                }
                gpsTracker.onLocationUpdated(location)
                getSession().saveRunningDistanceKm(gpsTracker.getRunningDistanceKm())

                val latLng = LatLng(lat, lng)
                // The marker is created on the first usable fix. Until then the recenter button
                // does nothing, because it reads the marker's position.
                if (driverMarker == null) {
                    driverMarker = googleMap!!.addMarker(MarkerOptions().position(latLng).title("You"))
                } else {
                    driverMarker?.position = latLng
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_trip)

        // Restores the flag saved in onSaveInstanceState, and is false on a fresh launch.
        areEndPhotosUploaded = savedInstanceState?.getBoolean("areEndPhotosUploaded") ?: false

        initViews()
        initMap(savedInstanceState)
        loadIntentData()

        // Continue a trip whose distance was already persisted, otherwise start fresh
        val savedDist = getSession().getRunningDistanceKm()
        if (savedDist > 0) {
            // The session stores kilometres and the tracker takes metres here. For example, 2.5 km
            // saved becomes 2500f.
            gpsTracker.resumeExistingTrip(savedDist * 1000f)
        } else {
            gpsTracker.startNewTrip()
        }

        // Runs after loadIntentData, so the saved ID is the intent's bookingId, or 0 when that
        // extra is missing.
        getSession().saveActiveBookingId(bookingId)
        setupUI()
    }

    private fun initViews() {
        tvCustomerName = findViewById(R.id.tvCustomerName)
        tvCustomerPhone = findViewById(R.id.tvCustomerPhoneDisplay)
        layoutCustomerContact = findViewById(R.id.layoutCustomerContact)
        tvPickup = findViewById(R.id.tvPickup)
        tvDrop = findViewById(R.id.tvDrop)
        btnCompleteTrip = findViewById(R.id.btnCompleteTrip)
        btnRecenter = findViewById(R.id.btnRecenter)
        btnSupportCall = findViewById(R.id.btnSupportCall)
        btnSupportWhatsapp = findViewById(R.id.btnSupportWhatsapp)
        mapView = findViewById(R.id.mapView)
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // MapView needs every lifecycle call forwarded to it. Its onCreate must come before
        // getMapAsync and before the forwarded onStart and onResume.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)
    }

    private fun loadIntentData() {
        bookingId = intent.getIntExtra("bookingId", 0)
        startOdometer = intent.getIntExtra("startOdometer", 0)
        serviceMode = intent.getIntExtra("serviceMode", getSession().getServiceMode())
        
        // Pickup and drop coordinates
        pickupLat = intent.getDoubleExtra("pickupLat", 0.0)
        pickupLng = intent.getDoubleExtra("pickupLng", 0.0)
        dropLat = intent.getDoubleExtra("dropLat", 0.0)
        dropLng = intent.getDoubleExtra("dropLng", 0.0)

        tvCustomerName.text = intent.getStringExtra("customerName") ?: "Customer"
        tvCustomerPhone.text = intent.getStringExtra("customerPhone") ?: "n/a"
        tvPickup.text = "Pickup: ${intent.getStringExtra("pickupLocation") ?: "N/A"}"
        tvDrop.text = "Drop: ${intent.getStringExtra("dropLocation") ?: "As directed"}"
        
        // Kept for the photo screen's extras; it is an empty string when the extra is absent.
        customerPhone = intent.getStringExtra("customerPhone") ?: ""
        tvCustomerPhone.text = "Tap to Contact: $customerPhone"
    }

    private fun setupUI() {
        btnRecenter.setOnClickListener {
            driverMarker?.let {
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it.position, 16f))
            }
        }

        btnCompleteTrip.setOnClickListener {
            // In service mode 1 without accepted end photos, the tap opens the photo screen and
            // completion waits for its result. Any other case completes the trip directly.
            if (serviceMode == 1 && !areEndPhotosUploaded) {
                val intent = Intent(this, EndTripPhotoActivity::class.java)
                intent.putExtra("bookingId", bookingId)
                intent.putExtra("startOdometer", startOdometer)
                intent.putExtra("driverGuid", getSession().getUserGuid())
                // A snapshot of the distance at tap time. handleTripCompletion computes
                // endOdometer again when it sends the trip end.
                intent.putExtra("endKm", endOdometer())
                intent.putExtra("customerPhone", customerPhone)
                endPhotoLauncher.launch(intent)
            } else {
                handleTripCompletion()
            }
        }

        btnSupportCall.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
            // permission.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$SUPPORT_NUMBER"))
            startActivity(intent)
        }

        btnSupportWhatsapp.setOnClickListener {
            // The catch covers the case where no installed app handles the link.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$SUPPORT_NUMBER"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleTripCompletion() {
        val driverGuid = getSession().getUserGuid()
        // Without a driver GUID, completion returns silently and the button stays enabled.
        if (driverGuid.isEmpty()) return
        val finalOdo = endOdometer()

        // Disabled while the request is in flight so repeated taps cannot send endTrip twice. It
        // is re-enabled only on failure.
        btnCompleteTrip.isEnabled = false
        btnCompleteTrip.text = "Completing..."

        // The callback's UI work is wrapped in runOnUiThread because the callback is not assumed
        // to run on the main thread.
        DriverApi().endTrip(bookingId, driverGuid, finalOdo, 0.0, 0.0) { success, res ->
            runOnUiThread {
                if (success && res != null) {
                    getSession().clearActiveBookingId()
                    getSession().clearRunningDistanceKm()
                    stopService(Intent(this, LocationUpdateService::class.java))

                    val intent = Intent(this, BillActivity::class.java)
                    // If the response has no billDetails object, BILL_DATA is put as a null
                    // string.
                    val billDetails = res.optJSONObject("billDetails")
                    intent.putExtra("BILL_DATA", billDetails?.toString())
                    startActivity(intent)
                    finish()
                } else {
                    btnCompleteTrip.isEnabled = true
                    btnCompleteTrip.text = "Complete Trip"
                    Toast.makeText(this, "Trip-End failed, please try again", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun endOdometer(): Int {
        // Bill at least one kilometre
        val km = ceil(gpsTracker.getRunningDistanceKm().toDouble()).toInt()
        return startOdometer + if (km > 0) km else 1
    }

    // --- Map lifecycle ---
    override fun onStart() { super.onStart(); mapView.onStart() }
    /**
     * Each override calls super and then forwards the same event to mapView.
     */
    override fun onStop() { super.onStop(); mapView.onStop() }
    override fun onDestroy() { super.onDestroy(); mapView.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("areEndPhotosUploaded", areEndPhotosUploaded)
        // The map writes its state into the same bundle that onCreate later hands back to
        // mapView.onCreate through initMap.
        mapView.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // The receiver is registered here and unregistered in onPause, so broadcasts sent while
        // the screen is paused neither move the marker nor add tracked distance.
        val filter = IntentFilter("LOCATION_UPDATE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching this receiver.
            registerReceiver(locationReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // The served androidx.core (1.6) has no registerReceiver with flags; before Android 13
            // the platform call takes none.
            registerReceiver(locationReceiver, filter)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        // Once googleMap is set, the receiver starts accepting fixes.
        googleMap = map

        // INITIAL RECENTER TO PICKUP
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(pickupLat, pickupLng), 15f)
        )
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // unregisterReceiver throws if the receiver is not registered. The empty catch keeps that
        // case from crashing the pause.
        try { unregisterReceiver(locationReceiver) } catch (e: Exception) {}
    }
}
