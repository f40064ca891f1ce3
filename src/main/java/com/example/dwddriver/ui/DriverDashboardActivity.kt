/*
 * Runs the driver's home screen: it shows approval and online status, a map around the device, the
 * current booking's duty stage, and a timed card for offers pushed by the hub.
 * loadActiveTripAndFlow is the only place that sets hasActiveTrip, currentBookingId and
 * activeTripData. Button handlers, refreshes and lifecycle call it again after each server change,
 * and updateDTSUI then picks which duty controls appear. syncDriverStatusFromServer decides
 * whether the hub connection and location service run, and installs the hub listener that feeds
 * triggerIncomingBookingPopupAlert. Vehicle photos go through the camera app into app-owned files,
 * are held in five URI fields, and must all be uploaded before the trip can start.
 */
package com.example.dwddriver.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.example.dwddriver.R
import com.example.dwddriver.config.AppConfig
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.network.SignalRManager
import com.example.dwddriver.services.LocationUpdateService
import com.example.dwddriver.ui.vehicles.MyVehiclesActivity
import com.example.dwddriver.utils.PermissionHelper
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.imageview.ShapeableImageView
import org.json.JSONObject
import java.io.File

/**
 * Registers itself as the callback handed to getMapAsync, so onMapReady runs once the map view has
 * a map ready.
 */
class DriverDashboardActivity : BaseActivity(), OnMapReadyCallback {

    private lateinit var tvWelcome: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnGoOnline: Button
    private lateinit var btnGoOffline: Button

    private lateinit var cardAssignedTrips: CardView
    private lateinit var cardActiveTrip: CardView
    private lateinit var tvTripRoute: TextView
    private lateinit var cvViewRecentBills: CardView
    private lateinit var mapView: MapView
    private lateinit var btnRefreshDashboard: ImageButton
    /**
     * Stays null until onMapReady. Every map call goes through ?., so location work that finishes
     * before the map exists leaves the map untouched.
     */
    private var gMap: GoogleMap? = null

    private lateinit var ivDriverImage: ShapeableImageView

    // Available Rides Card & Countdown Elements
    private lateinit var cardAvailableRides: CardView
    private lateinit var tvAvailableRidesCount: TextView
    private lateinit var tvScheduleTimer: TextView
    /**
     * Epoch milliseconds read from the trip's pickupTime. A value of 0 means no schedule, and
     * startScheduleCountdown then stops without drawing.
     */
    private var scheduledTimeMillis: Long = 0L

    /**
     * Guards goOnline and goOffline so a second setAvailability request is not sent while one is
     * still waiting. Each request's callback resets it.
     */
    private var isProcessing = false
    /**
     * When true, going offline is refused and incoming offer cards are ignored.
     */
    private var hasActiveTrip = false
    /**
     * Held true for one second after opening ActiveTripActivity, so quick repeated trip loads do
     * not open that screen twice.
     */
    private var isNavigatingToActiveTrip = false

    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Booking used by the duty buttons (accept, decline, pickup, arrived, start, photo upload). It
     * holds 0 until a trip has been loaded.
     */
    private var currentBookingId: Int = 0
    /**
     * The last loaded trip, wrapped under a "data" key. openActiveTripScreen and openPickupMap
     * both read it through that key.
     */
    private var activeTripData: JSONObject? = null

    private lateinit var layoutIncomingPopupCard: CardView
    private lateinit var tvPopupPickupLocation: TextView
    private lateinit var tvPopupDropLocation: TextView
    private lateinit var tvPopupCountdownText: TextView
    private lateinit var btnPopupAccept: Button
    private lateinit var btnPopupDecline: Button

    /**
     * Booking shown on the offer card. Each new offer overwrites it, and accept, decline and
     * timeout all send it.
     */
    private var incomingBookingId: Int = 0
    /**
     * Kept so the countdown can be removed on pause, stop or answer, and posted again on resume.
     */
    private var popupCountdownTimer: Runnable? = null
    /**
     * Counted up once per countdown tick and sent with an explicit decline. For example, declining
     * after six ticks reports 6.0.
     */
    private var popupTimeElapsedSeconds: Double = 0.0
    private val POPUP_MAX_TIMEOUT_SECONDS = 15
    /**
     * Null if the ringtone could not be obtained. Every use checks it, so offers then arrive
     * silently.
     */
    private var alertRingtone: Ringtone? = null

    private val api = DriverApi()
    /**
     * Bound to the main looper, so the countdown runnables can write to views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var btnAccept: Button
    private lateinit var layoutDutyActions: LinearLayout
    private lateinit var btnDeclineDuty: Button
    private lateinit var btnGoToPickup: Button
    private lateinit var btnArrived: Button
    private lateinit var btnStartTrip: Button

    private lateinit var layoutTripPhotos: LinearLayout
    private lateinit var btnPhoto1: Button
    private lateinit var btnPhoto2: Button
    private lateinit var btnPhoto3: Button
    private lateinit var btnPhoto4: Button
    private lateinit var btnSelfie: Button
    private lateinit var btnUploadTripPhotos: Button

    private lateinit var imgPreview1: ImageView
    private lateinit var imgPreview2: ImageView
    private lateinit var imgPreview3: ImageView
    private lateinit var imgPreview4: ImageView
    private lateinit var imgPreviewSelfie: ImageView

    /**
     * Target file of the capture in progress. The camera app writes the image there, and
     * cameraLauncher files it into a slot.
     */
    private var currentPhotoUri: Uri? = null
    /**
     * Chooses the slot for the next capture: 1 to 4 are the car sides in button order, 5 is the
     * selfie, and 0 means none.
     */
    private var currentPhotoSelection = 0
    private var uriP1: Uri? = null
    private var uriP2: Uri? = null
    private var uriP3: Uri? = null
    private var uriP4: Uri? = null
    private var uriSelfie: Uri? = null
    private var isCapturingPhotos = false

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * result API requires. Only the result code is read: because EXTRA_OUTPUT was given, the image
     * is already at currentPhotoUri. For example, tapping btnPhoto3 sets the selection to 3, so an
     * OK result fills uriP3, turns that button green, labels it "Left ✓" and shows its preview.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val greenColor = Color.parseColor("#4CAF50")

            currentPhotoUri?.let { uri ->
                when (currentPhotoSelection) {
                    1 -> {
                        uriP1 = uri
                        btnPhoto1.text = "Front ✓"
                        btnPhoto1.setBackgroundColor(greenColor)
                        imgPreview1.visibility = View.VISIBLE
                        imgPreview1.setImageURI(uri)
                    }
                    2 -> {
                        uriP2 = uri
                        btnPhoto2.text = "Back ✓"
                        btnPhoto2.setBackgroundColor(greenColor)
                        imgPreview2.visibility = View.VISIBLE
                        imgPreview2.setImageURI(uri)
                    }
                    3 -> {
                        uriP3 = uri
                        btnPhoto3.text = "Left ✓"
                        btnPhoto3.setBackgroundColor(greenColor)
                        imgPreview3.visibility = View.VISIBLE
                        imgPreview3.setImageURI(uri)
                    }
                    4 -> {
                        uriP4 = uri
                        btnPhoto4.text = "Right ✓"
                        btnPhoto4.setBackgroundColor(greenColor)
                        imgPreview4.visibility = View.VISIBLE
                        imgPreview4.setImageURI(uri)
                    }
                    5 -> {
                        uriSelfie = uri
                        btnSelfie.text = "Selfie Verified ✓"
                        btnSelfie.setBackgroundColor(greenColor)
                        imgPreviewSelfie.visibility = View.VISIBLE
                        imgPreviewSelfie.setImageURI(uri)
                    }
                }
            }
            toast("Photo Captured Live!")
        } else {
            toast("Camera cancelled")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_dashboard)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Must run before anything else touches a view, because every lateinit view is bound
        // there. It also needs the bundle so the map view can restore its state.
        initializeUIComponents(savedInstanceState)
        // A capture that outlives this screen (rotation, low memory) still lands in its slot.
        currentPhotoSelection = savedInstanceState?.getInt("currentPhotoSelection") ?: 0
        // Restores the capture target saved in onSaveInstanceState. On a fresh start both values
        // fall back to null and 0.
        currentPhotoUri = savedInstanceState?.getParcelable("currentPhotoUri")

        val name = session.fullName
        val phone = session.phone
        // Uses the phone number when no full name is stored.
        tvWelcome.text = if (name.isNotEmpty()) "Welcome $name" else "Welcome $phone"

        // The launch extra gives the first approval state. The server values from
        // syncDriverStatusFromServer replace it once they arrive.
        val isApproved = intent.getBooleanExtra("IS_ACTIVE", false)
        if (!isApproved) {
            showPendingApprovalUI()
        } else {
            updateOnlineUI(session.isOnline)
        }

        // These requests are asynchronous. Their callbacks post to the UI thread, so they land
        // after the listeners below are already set.
        syncDriverStatusFromServer()
        loadActiveTripAndFlow()
        setupClickListeners()
        setupPreviewClicks()
        setupSystemSoundChannel()

        fetchAndLoadProfileImage()

        // Location is enabled both here and in onMapReady because either can come first. Before
        // the map exists, the map-related calls in enableUserLocation do nothing.
        PermissionHelper.checkAllPermissions(this) {
            Log.d("DASHBOARD_DEBUG", "Core permissions verified on startup")
            enableUserLocation()
        }
    }

    /**
     * Uses the device's default ringtone as the offer alert. If that fails, alertRingtone stays
     * null and offers are silent.
     */
    private fun setupSystemSoundChannel() {
        try {
            val alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            alertRingtone = RingtoneManager.getRingtone(applicationContext, alertUri)
        } catch (e: Exception) {
            Log.e("SOUND_ERROR", "Sound channel initialization failure.")
        }
    }

    /**
     * Asks the server for the profile and caches any image path in the session. If the request
     * fails, it falls back to the cached path. The URL is the base URL with its trailing "/"
     * removed plus the path. For example, a base ending in "/" and a path starting with "/" join
     * with a single slash.
     */
    private fun fetchAndLoadProfileImage() {
        val userGuid = session.userGuid
        // With no user id, nothing is requested and the layout's own image stays.
        if (userGuid.isNotEmpty()) {
            api.getProfile(userGuid) { success, profileObj ->
                runOnUiThread {
                    if (success && profileObj != null) {
                        val profileImagePath = profileObj.optString("profileImage", "")
                        if (profileImagePath.isNotEmpty()) {
                            session.saveProfileImage(profileImagePath)
                            val baseUrl = AppConfig.baseUrl.removeSuffix("/")
                            val fullImageUrl = baseUrl + profileImagePath

                            // The callback can arrive after the screen is closing, and Glide.with
                            // rejects a destroyed activity.
                            if (!isFinishing && !isDestroyed) {
                                Glide.with(this)
                                    .load(fullImageUrl)
                                    .placeholder(R.drawable.placeholder_user)
                                    .into(ivDriverImage)
                            }
                        } else {
                            ivDriverImage.setImageResource(R.drawable.placeholder_user)
                        }
                    } else {
                        // A failed or empty response falls back to the last path saved in the
                        // session.
                        val cachedPath = session.profileImage
                        if (cachedPath.isNotEmpty()) {
                            val baseUrl = AppConfig.baseUrl.removeSuffix("/")
                            val fullImageUrl = baseUrl + cachedPath

                            if (!isFinishing && !isDestroyed) {
                                Glide.with(this)
                                    .load(fullImageUrl)
                                    .placeholder(R.drawable.placeholder_user)
                                    .into(ivDriverImage)
                            }
                        } else {
                            ivDriverImage.setImageResource(R.drawable.placeholder_user)
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds every view used later. It also hides the offer card and the trip card until a server
     * response decides to show them.
     */
    private fun initializeUIComponents(savedInstanceState: Bundle?) {
        tvWelcome = findViewById(R.id.tvWelcome)
        tvStatus = findViewById(R.id.tvStatus)
        btnGoOnline = findViewById(R.id.btnOnline)
        btnGoOffline = findViewById(R.id.btnOffline)
        cardAssignedTrips = findViewById(R.id.cardAssignedTrips)
        cardActiveTrip = findViewById(R.id.cardActiveTrip)
        tvTripRoute = findViewById(R.id.tvTripRoute)
        cvViewRecentBills = findViewById(R.id.cvViewRecentBills)
        mapView = findViewById(R.id.mapView)
        btnRefreshDashboard = findViewById(R.id.btnRefreshDashboard)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // Available Rides layout binding
        cardAvailableRides = findViewById(R.id.cardAvailableRides)
        tvAvailableRidesCount = findViewById(R.id.tvAvailableRidesCount)
        tvScheduleTimer = findViewById(R.id.tvScheduleTimer)

        layoutIncomingPopupCard = findViewById(R.id.layoutIncomingPopupCard)
        tvPopupPickupLocation = findViewById(R.id.tvPopupPickupLocation)
        tvPopupDropLocation = findViewById(R.id.tvPopupDropLocation)
        tvPopupCountdownText = findViewById(R.id.tvPopupCountdownText)
        btnPopupAccept = findViewById(R.id.btnPopupAccept)
        btnPopupDecline = findViewById(R.id.btnPopupDecline)
        layoutIncomingPopupCard.visibility = View.GONE

        btnAccept = findViewById(R.id.btnAccept)
        layoutDutyActions = findViewById(R.id.layoutDutyActions)
        btnDeclineDuty = findViewById(R.id.btnDeclineDuty)
        btnGoToPickup = findViewById(R.id.btnGoToPickup)
        btnArrived = findViewById(R.id.btnArrived)
        btnStartTrip = findViewById(R.id.btnStartTrip)

        cardActiveTrip.visibility = View.GONE

        // The map view needs its lifecycle forwarded by hand. onCreate must come before
        // getMapAsync, and the overrides below forward start, resume, pause, stop, destroy, low
        // memory and saved state.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)

        layoutTripPhotos = findViewById(R.id.layoutTripPhotos)
        btnPhoto1 = findViewById(R.id.btnPhoto1)
        btnPhoto2 = findViewById(R.id.btnPhoto2)
        btnPhoto3 = findViewById(R.id.btnPhoto3)
        btnPhoto4 = findViewById(R.id.btnPhoto4)
        btnSelfie = findViewById(R.id.btnSelfie)
        btnUploadTripPhotos = findViewById(R.id.btnUploadTripPhotos)

        ivDriverImage = findViewById(R.id.ivDriverImage)

        imgPreview1 = findViewById(R.id.imgPreview1)
        imgPreview2 = findViewById(R.id.imgPreview2)
        imgPreview3 = findViewById(R.id.imgPreview3)
        imgPreview4 = findViewById(R.id.imgPreview4)
        imgPreviewSelfie = findViewById(R.id.imgPreviewSelfie)
    }

    private fun setupClickListeners() {
        btnGoOnline.setOnClickListener { handleGoOnlineClick() }

        // Going offline is refused while a booking is active.
        btnGoOffline.setOnClickListener {
            if (hasActiveTrip) {
                toast("Please complete your active trip before going offline.")
            } else {
                goOffline()
            }
        }

        btnRefreshDashboard.setOnClickListener { hardRefreshDashboard() }

        // This card and the available-rides card below open the same pending bookings screen.
        cardAssignedTrips.setOnClickListener {
            startActivity(Intent(this, PendingBookingsActivity::class.java))
        }

        // Opens the driver history screen
        cvViewRecentBills.setOnClickListener {
            startActivity(Intent(this, DriverHistoryActivity::class.java))
        }

        // Click listener to route to the available bookings list
        cardAvailableRides.setOnClickListener {
            val intent = Intent(this, PendingBookingsActivity::class.java)
            startActivity(intent)
        }

        swipeRefresh.setOnRefreshListener {
            hardRefreshDashboard()
        }

        // The countdown and sound stop first, so a timeout cannot send a decline while the accept
        // is in flight. The button is disabled until the reply comes back.
        btnPopupAccept.setOnClickListener {
            stopIncomingPopupAlertAndSound()
            btnPopupAccept.isEnabled = false
            api.acceptBooking(incomingBookingId, session.userGuid) { success, msg ->
                runOnUiThread {
                    btnPopupAccept.isEnabled = true
                    layoutIncomingPopupCard.visibility = View.GONE
                    if (success) {
                        toast(msg ?: "Ride Accepted! Initializing trip channels.")
                        // Reloading the trip sets hasActiveTrip, which also keeps later offer
                        // cards from appearing.
                        loadActiveTripAndFlow()
                    } else {
                        toast(msg ?: "Ride taken or allocation session lost.")
                    }
                }
            }
        }

        btnPopupDecline.setOnClickListener {
            stopIncomingPopupAlertAndSound()
            btnPopupDecline.isEnabled = false
            // The decline result is not checked: the card is hidden and the toast is shown
            // whatever the server answered.
            api.declineOffer(incomingBookingId, session.userGuid, popupTimeElapsedSeconds, "Driver Explicit Rejection Click") { _, _ ->
                runOnUiThread {
                    btnPopupDecline.isEnabled = true
                    layoutIncomingPopupCard.visibility = View.GONE
                    toast("Offer Declined. Loop released.")
                }
            }
        }

        // Accepts a duty already assigned to this driver, reached through the trip card, unlike
        // the popup's offer accept.
        btnAccept.setOnClickListener {
            btnAccept.isEnabled = false
            api.acceptDuty(currentBookingId, session.userGuid) { success, msg ->
                runOnUiThread {
                    btnAccept.isEnabled = true
                    if (success) {
                        toast(msg ?: "Duty accepted!")
                        loadActiveTripAndFlow()
                    } else {
                        toast(msg ?: "Failed to accept duty.")
                    }
                }
            }
        }

        btnDeclineDuty.setOnClickListener { declineBooking() }

        btnGoToPickup.setOnClickListener {
            btnGoToPickup.isEnabled = false
            // On success, navigation to the pickup opens, then the reload moves the stage to
            // Arrived.
            api.goToPickup(currentBookingId) { success ->
                runOnUiThread {
                    btnGoToPickup.isEnabled = true
                    if (success) {
                        toast("En route to pickup point.")
                        openPickupMap()
                        loadActiveTripAndFlow()
                    } else {
                        toast("Failed to update status.")
                    }
                }
            }
        }

        btnArrived.setOnClickListener {
            btnArrived.isEnabled = false
            // On success, the reload shows either the photo section or Start Trip, as updateDTSUI
            // decides from the service mode and photo flag.
            api.arrived(currentBookingId) { success ->
                runOnUiThread {
                    btnArrived.isEnabled = true
                    if (success) {
                        toast("You have arrived at the pickup location.")
                        loadActiveTripAndFlow()
                    } else {
                        toast("Failed to update arrival status.")
                    }
                }
            }
        }

        btnStartTrip.setOnClickListener {
            btnStartTrip.isEnabled = false
            // On success, it opens the trip screen from activeTripData as loaded before this tap,
            // without reloading first.
            api.startTrip(currentBookingId) { success ->
                runOnUiThread {
                    btnStartTrip.isEnabled = true
                    if (success) {
                        toast("Trip Started!")
                        openActiveTripScreen()
                    } else {
                        toast("Failed to start trip on server.")
                    }
                }
            }
        }

        // The slot is chosen before the camera opens, because cameraLauncher reads
        // currentPhotoSelection when the result comes back.
        btnPhoto1.setOnClickListener { currentPhotoSelection = 1; openStrictCamera() }
        btnPhoto2.setOnClickListener { currentPhotoSelection = 2; openStrictCamera() }
        btnPhoto3.setOnClickListener { currentPhotoSelection = 3; openStrictCamera() }
        btnPhoto4.setOnClickListener { currentPhotoSelection = 4; openStrictCamera() }
        btnSelfie.setOnClickListener { currentPhotoSelection = 5; openStrictCamera(isSelfie = true) }

        btnUploadTripPhotos.setOnClickListener {
            // All five images are required. With any slot empty, nothing is sent.
            if (uriP1 == null || uriP2 == null || uriP3 == null || uriP4 == null || uriSelfie == null) {
                toast("Please strictly capture all 4 car corners and 1 Live Selfie first!")
                return@setOnClickListener
            }
            btnUploadTripPhotos.text = "Uploading..."
            btnUploadTripPhotos.isEnabled = false

            // The !! assertions follow the null check above, which ran on the same thread. The
            // progress callback rewrites the button label with each reported percent.
            api.uploadTripPhotos(
                bookingId = currentBookingId,
                uri1 = uriP1!!,
                uri2 = uriP2!!,
                uri3 = uriP3!!,
                uri4 = uriP4!!,
                selfieUri = uriSelfie!!,
                context = this,
                progressCallback = { percent ->
                    runOnUiThread { btnUploadTripPhotos.text = "Uploading $percent%" }
                }
            ) { success, msg ->
                runOnUiThread {
                    // On failure the label goes back to "Upload Photos" and the button is enabled
                    // again, so the upload can be retried with the same URIs.
                    btnUploadTripPhotos.text = if (success) "Upload Complete ✓" else "Upload Photos"
                    btnUploadTripPhotos.isEnabled = true
                    if (success) {
                        isCapturingPhotos = false
                        toast("Photos Uploaded Successfully!")
                        // The reload is what replaces the photo section with Start Trip, once the
                        // server reports arePhotosUploaded.
                        loadActiveTripAndFlow()
                    } else {
                        toast(msg)
                    }
                }
            }
        }
    }

    /**
     * A preview only opens when its slot has a URI, so tapping before a capture does nothing.
     */
    private fun setupPreviewClicks() {
        imgPreview1.setOnClickListener { uriP1?.let { showImagePreview(it) } }
        imgPreview2.setOnClickListener { uriP2?.let { showImagePreview(it) } }
        imgPreview3.setOnClickListener { uriP3?.let { showImagePreview(it) } }
        imgPreview4.setOnClickListener { uriP4?.let { showImagePreview(it) } }
        imgPreviewSelfie.setOnClickListener { uriSelfie?.let { showImagePreview(it) } }
    }

    /**
     * Shows the captured image in a dialog. Tapping the image closes it.
     */
    private fun showImagePreview(uri: Uri) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_image_preview)

        val img = dialog.findViewById<ImageView>(R.id.previewImage)
        img.setImageURI(uri)
        img.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Shows an offer card with a 15-second countdown and the alert sound, unless a trip is already
     * active. The runnable is posted at once, and each run with time left decrements and reposts
     * itself one second later. The first run shows 14, the run at about 14 seconds shows 0, and
     * the next run declines automatically.
     */
    private fun triggerIncomingBookingPopupAlert(
        bookingId: Int,
        pLoc: String,
        dLoc: String,
        vehicleDetails: String
    ) {
        // A driver with an active trip gets no card, no sound and no decline for this offer.
        if (hasActiveTrip) return

        incomingBookingId = bookingId
        popupTimeElapsedSeconds = 0.0
        layoutIncomingPopupCard.visibility = View.VISIBLE

        tvPopupPickupLocation.text = "Pickup: $pLoc"
        tvPopupDropLocation.text = "Drop: $dLoc"

        val tvPopupVehicle = layoutIncomingPopupCard.findViewById<TextView>(R.id.tvPopupVehicle)
        // The ?. skips the vehicle line when the card has no such view.
        tvPopupVehicle?.text = "Vehicle: $vehicleDetails"

        tvPopupCountdownText.text = "Time Left: ${POPUP_MAX_TIMEOUT_SECONDS}s"

        try {
            // The ringtone only starts if it is not already playing, so back-to-back offers do not
            // restart it.
            if (alertRingtone != null && !alertRingtone!!.isPlaying) {
                alertRingtone?.play()
            }
        } catch (e: Exception) { e.printStackTrace() }

        // A newer offer replaces the older countdown instead of running two at once.
        popupCountdownTimer?.let { handler.removeCallbacks(it) }
        popupCountdownTimer = object : Runnable {
            // The count lives inside this runnable object, so each offer starts again from 15.
            // Pause and resume keep the same object and its remaining count.
            var timeLeft = POPUP_MAX_TIMEOUT_SECONDS
            override fun run() {
                if (timeLeft <= 0) {
                    stopIncomingPopupAlertAndSound()
                    layoutIncomingPopupCard.visibility = View.GONE
                    // A timeout reports the full 15 seconds and ignores the server's reply.
                    api.declineOffer(incomingBookingId, session.userGuid, POPUP_MAX_TIMEOUT_SECONDS.toDouble(), "Driver Mobile App System Timeout") { _, _ -> }
                    toast("Offer Timed Out. Next routing sequence released.")
                } else {
                    timeLeft--
                    popupTimeElapsedSeconds++
                    tvPopupCountdownText.text = "Time Left: ${timeLeft}s"
                    handler.postDelayed(this, 1000)
                }
            }
        }
        popupCountdownTimer?.let { handler.post(it) }
    }

    /**
     * Only stops the countdown and the sound. Callers hide the card themselves when needed.
     */
    private fun stopIncomingPopupAlertAndSound() {
        popupCountdownTimer?.let { handler.removeCallbacks(it) }
        try {
            if (alertRingtone != null && alertRingtone!!.isPlaying) {
                alertRingtone?.stop()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun openStrictCamera(isSelfie: Boolean = false) {
        // This flag is set before the camera opens. When the camera app returns, onResume skips
        // the dashboard refresh that would redraw the duty stage and hide the photo section
        // mid-capture. That onResume, or a successful upload, clears it.
        isCapturingPhotos = true
        try {
            // The file goes in the app-specific external pictures folder, with a millisecond
            // timestamp in the name so each capture gets a new file.
            val photoFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "LIVE_IMG_${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for "<package>.provider". Otherwise
            // getUriForFile throws, and the catch below reports it.
            currentPhotoUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", photoFile)

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With EXTRA_OUTPUT set, the camera app writes the full image to this URI instead of
            // returning it in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)

            if (isSelfie) {
                // These extras are not part of the platform's capture contract. A camera app that
                // does not read them opens its default lens.
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            }

            if (intent.resolveActivity(packageManager) != null) {
                cameraLauncher.launch(intent)
            } else {
                toast("No camera app found on device")
            }
        } catch (e: Exception) {
            toast("Camera error: Ensure FileProvider is correctly setup in Manifest.")
            Log.e("CAMERA_ERROR", e.message.toString())
        }
    }

    /**
     * Declines the assigned duty with 0.0 seconds elapsed. On success it hides the trip card and
     * reloads, which shows any next booking.
     */
    private fun declineBooking() {
        btnDeclineDuty.isEnabled = false
        api.declineOffer(currentBookingId, session.userGuid, 0.0, "Driver declined assigned duty") { success, msg ->
            runOnUiThread {
                btnDeclineDuty.isEnabled = true
                if (success) {
                    toast(msg ?: "Duty declined")
                    cardActiveTrip.visibility = View.GONE
                    loadActiveTripAndFlow()
                } else {
                    toast(msg ?: "Failed to decline duty")
                }
            }
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()

        // The one refresh on return from the camera is skipped; later resumes refresh again.
        if (!isCapturingPhotos) {
            hardRefreshDashboard()
        }
        isCapturingPhotos = false
        // A countdown held by onPause goes on while its offer is still shown and unanswered.
        if (layoutIncomingPopupCard.visibility == View.VISIBLE && btnPopupAccept.isEnabled && btnPopupDecline.isEnabled) {
            popupCountdownTimer?.let { handler.postDelayed(it, 1000) }
        }
    }

    /**
     * Rebuilds the screen from the server: hub connection, name, approval and online state, trip
     * stage, and profile image. The swipe indicator is cleared right away, because the requests
     * finish later on their own.
     */
    private fun hardRefreshDashboard() {
        toast("Refreshing...")
        val userGuid = session.userGuid
        if (userGuid.isEmpty()) {
            swipeRefresh.isRefreshing = false
            return
        }

        if (session.isOnline) {
            // Disconnecting before connecting forces a fresh hub connection, and the session's
            // service mode is sent with it.
            SignalRManager.disconnect()
            SignalRManager.connect(applicationContext, userGuid, session.serviceMode)
        }

        val name = session.fullName
        val phone = session.phone
        tvWelcome.text = if (name.isNotEmpty()) "Welcome $name" else "Welcome $phone"

        syncDriverStatusFromServer()
        loadActiveTripAndFlow()
        fetchAndLoadProfileImage()

        swipeRefresh.isRefreshing = false
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // Removing the callback freezes the offer countdown while the activity is paused; onResume
        // starts it again.
        popupCountdownTimer?.let { handler.removeCallbacks(it) }
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
        // Stopping here means no ringtone keeps playing while the screen is hidden. The card
        // itself stays visible, so onResume can continue its countdown.
        stopIncomingPopupAlertAndSound()
    }

    override fun onDestroy() {
        stopIncomingPopupAlertAndSound()
        // The hub outlives this screen, so its listener, which touches these views, goes with it.
        SignalRManager.removeListener()
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map view keeps its state in the same bundle as the capture slot and target URI saved
        // below.
        mapView.onSaveInstanceState(outState)
        outState.putInt("currentPhotoSelection", currentPhotoSelection)
        outState.putParcelable("currentPhotoUri", currentPhotoUri)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.driver_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Earnings and the recent-bills card both open the driver history screen.
            R.id.menu_earnngs -> {
                startActivity(Intent(this, DriverHistoryActivity::class.java))
                true
            }
            R.id.menu_profile -> {
                startActivity(Intent(this, ProfileActivity::class.java))
                true
            }
            R.id.nav_my_vehicles -> {
                startActivity(Intent(this, MyVehiclesActivity::class.java))
                true
            }
            R.id.menu_logout -> {
                // Logout clears the session, drops the hub, and stops location updates before
                // leaving. The task flags clear the back stack, so Back cannot return to this
                // screen.
                session.clearSession()
                SignalRManager.disconnect()
                stopService(Intent(this, LocationUpdateService::class.java))
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Goes online only after the general permissions pass and overlay permission is granted. The
     * background location check's result is not looked at before goOnline runs.
     */
    private fun handleGoOnlineClick() {
        if (isProcessing) return
        PermissionHelper.checkAllPermissions(this) {
            val overlayGranted = PermissionHelper.checkOverlayPermission(this)
            if (overlayGranted) {
                PermissionHelper.checkBackgroundLocation(this)
                goOnline()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for REQ_CODE_GENERAL are handled here. Other codes go to super alone.
        if (requestCode == PermissionHelper.REQ_CODE_GENERAL) {
            if (PermissionHelper.hasAllPermissions(this)) {
                enableUserLocation()
                toast("Permissions granted successfully.")
            } else {
                toast("App needs permissions to function properly.")
            }
        }
    }

    /**
     * Loads the driver's current booking and sets the screen from it. No response, no booking or a
     * booking id of 0 or less clears hasActiveTrip and hides the card. An "InProgress" status
     * opens the trip screen. Any other status passes the trip's dts object to updateDTSUI.
     */
    private fun loadActiveTripAndFlow() {
        val userGuid = session.userGuid
        if (userGuid.isEmpty()) return

        api.getActiveTrip(userGuid) { success, data ->
            runOnUiThread {
                try {
                    if (!success || data == null) {
                        hasActiveTrip = false
                        cardActiveTrip.visibility = View.GONE
                        return@runOnUiThread
                    }

                    // The trip may arrive wrapped as {"data": {...}} or as the bare object. Both
                    // end up as tripObj.
                    val tripObj = if (data.has("data")) {
                        data.optJSONObject("data")
                    } else {
                        data
                    }

                    if (tripObj == null) {
                        hasActiveTrip = false
                        cardActiveTrip.visibility = View.GONE
                        return@runOnUiThread
                    }

                    val bId = tripObj.optInt("bookingId", 0)
                    val status = tripObj.optString("status", "").trim()
                    val dts = tripObj.optJSONObject("dts")

                    // A missing pickupTime gives 0, which turns the schedule countdown off.
                    scheduledTimeMillis = tripObj.optLong("pickupTime", 0L)

                    currentBookingId = bId

                    // Stored before the id check below, so it also records a response whose id is
                    // not positive.
                    val dataWrapper = JSONObject()
                    dataWrapper.put("data", tripObj)
                    activeTripData = dataWrapper

                    if (bId <= 0) {
                        hasActiveTrip = false
                        cardActiveTrip.visibility = View.GONE
                        return@runOnUiThread
                    }

                    hasActiveTrip = true
                    cardActiveTrip.visibility = View.VISIBLE
                    tvTripRoute.text = "Trip #$bId is currently active"

                    if (status == "InProgress") {
                        if (!isNavigatingToActiveTrip) {
                            isNavigatingToActiveTrip = true
                            openActiveTripScreen()
                            // The flag clears one second later, so a reload within that second
                            // does not open the trip screen again.
                            handler.postDelayed({ isNavigatingToActiveTrip = false }, 1000)
                        }
                    } else {
                        updateDTSUI(dts)
                    }

                } catch (e: Exception) {
                    hasActiveTrip = false
                    cardActiveTrip.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Hides every duty control, then shows those for the first matching stage. A null dts reads as
     * all false, which gives Accept and Decline. For example, isAccepted true with isOnPickup
     * false shows the pickup countdown and Go To Pickup. isArrived with photos not uploaded shows
     * the photo section, unless service mode is 2.
     */
    private fun updateDTSUI(dts: JSONObject?) {
        val isAccepted = dts?.optBoolean("isAccepted", false) ?: false
        val isOnPickup = dts?.optBoolean("isOnPickup", false) ?: false
        val isArrived = dts?.optBoolean("isArrived", false) ?: false
        val photosUploaded = dts?.optBoolean("arePhotosUploaded", false) ?: false
        val serviceMode = session.serviceMode

        btnAccept.visibility = View.GONE
        btnDeclineDuty.visibility = View.GONE
        layoutDutyActions.visibility = View.GONE
        btnGoToPickup.visibility = View.GONE
        btnArrived.visibility = View.GONE
        btnStartTrip.visibility = View.GONE
        layoutTripPhotos.visibility = View.GONE
        tvScheduleTimer.visibility = View.GONE

        when {
            !isAccepted -> {
                layoutDutyActions.visibility = View.VISIBLE
                btnAccept.visibility = View.VISIBLE
                btnDeclineDuty.visibility = View.VISIBLE
            }
            isAccepted && !isOnPickup -> {
                tvScheduleTimer.visibility = View.VISIBLE
                startScheduleCountdown()
                btnGoToPickup.visibility = View.VISIBLE
            }
            isOnPickup && !isArrived -> {
                btnArrived.visibility = View.VISIBLE
            }
            isArrived -> {
                if (serviceMode == 2) { // Service mode 2 skips the photo requirement
                    layoutTripPhotos.visibility = View.GONE
                    btnStartTrip.visibility = View.VISIBLE
                } else {
                    if (photosUploaded) {
                        layoutTripPhotos.visibility = View.GONE
                        btnStartTrip.visibility = View.VISIBLE
                    } else {
                        layoutTripPhotos.visibility = View.VISIBLE
                        btnStartTrip.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Rewrites the timer label once per second until pickup time. For example, 125000 ms left
     * shows "Starts in 2m 5s". At or past the time it shows "Time to Go!" and stops reposting. A
     * time of 0 ends the loop without writing anything.
     */
    private fun startScheduleCountdown() {
        handler.post(object : Runnable {
            override fun run() {
                if (scheduledTimeMillis == 0L) return
                val diff = scheduledTimeMillis - System.currentTimeMillis()
                if (diff <= 0) {
                    tvScheduleTimer.text = "Time to Go!"
                } else {
                    val minutes = diff / 60000
                    val seconds = (diff % 60000) / 1000
                    tvScheduleTimer.text = "Starts in ${minutes}m ${seconds}s"
                    handler.postDelayed(this, 1000)
                }
            }
        })
    }

    /**
     * Hands the trip fields to ActiveTripActivity as extras. Without a stored trip nothing opens.
     * Coordinates missing from the JSON arrive as NaN, because optDouble without a default returns
     * NaN.
     */
    private fun openActiveTripScreen() {
        activeTripData?.let {
            val tripObj = it.optJSONObject("data") ?: return@let
            val intent = Intent(this, ActiveTripActivity::class.java)
            intent.putExtra("bookingId", tripObj.optInt("bookingId", currentBookingId))
            intent.putExtra("customerName", tripObj.optString("customerName"))
            intent.putExtra("customerPhone", tripObj.optString("customerPhone"))
            intent.putExtra("pickupLocation", tripObj.optString("pickupLocation"))
            intent.putExtra("dropLocation", tripObj.optString("dropLocation"))
            intent.putExtra("status", tripObj.optString("status"))
            intent.putExtra("pickupLat", tripObj.optDouble("pickupLat"))
            intent.putExtra("pickupLng", tripObj.optDouble("pickupLng"))
            intent.putExtra("dropLat", tripObj.optDouble("dropLat"))
            intent.putExtra("dropLng", tripObj.optDouble("dropLng"))
            intent.putExtra("serviceMode", session.serviceMode)
            startActivity(intent)
        }
    }

    /**
     * Starts turn-by-turn navigation to the pickup in the Maps app only. A zero latitude or
     * longitude is taken as missing and only shows a toast.
     */
    private fun openPickupMap() {
        activeTripData?.let {
            val tripObj = it.optJSONObject("data") ?: return@let
            val lat = tripObj.optDouble("pickupLat", 0.0)
            val lng = tripObj.optDouble("pickupLng", 0.0)
            if (lat == 0.0 || lng == 0.0) {
                toast("Pickup GPS coordinates not available.")
                return
            }
            val uri = Uri.parse("google.navigation:q=$lat,$lng")
            val navigationIntent = Intent(Intent.ACTION_VIEW, uri)
            navigationIntent.setPackage("com.google.android.apps.maps")
            if (navigationIntent.resolveActivity(packageManager) != null) {
                startActivity(navigationIntent)
            } else {
                toast("Please install Google Maps to use navigation.")
            }
        }
    }

    /**
     * Treats the server's validation as the truth for approval, name, service mode and
     * availability. An available driver gets the hub connection, the offer listener and the
     * location service. An unavailable one has the service stopped and the hub disconnected. Every
     * callback is posted to the UI thread, because it writes views and the session.
     */
    private fun syncDriverStatusFromServer() {
        val userGuid = session.userGuid
        if (userGuid.isEmpty()) return

        api.validateDriver(userGuid) { _, isActive, isAvailable, fullName, serviceMode ->
            runOnUiThread {
                if (!isActive) {
                    showPendingApprovalUI()
                } else {
                    session.saveServiceMode(serviceMode)
                    session.saveFullName(fullName)
                    session.setIsOnline(isAvailable)
                    updateOnlineUI(isAvailable)

                    if (isAvailable) {
                        SignalRManager.connect(applicationContext, userGuid, session.serviceMode)

                        SignalRManager.setListener { action, data ->
                            runOnUiThread {
                                when (action) {
                                    "NewBookingAssigned", "IncomingOffer" -> {
                                        try {
                                            val bId = data.optInt("bookingId", 0)
                                            val pLoc = data.optString("pickupAddress", "Pickup Location")
                                            val dLoc = data.optString("dropAddress", "Drop Location")

                                            val vObj = data.optJSONObject("vehicle")
                                            // For example, a vehicle with brand "A", model "B" and
                                            // regNumber "C" shows as "A B (C)". With no vehicle
                                            // object it shows "Standard Cab".
                                            val vDetails = if (vObj != null) "${vObj.optString("brand")} ${vObj.optString("model")} (${vObj.optString("regNumber")})" else "Standard Cab"

                                            if (bId > 0) {
                                                triggerIncomingBookingPopupAlert(bId, pLoc, dLoc, vDetails)
                                            }
                                        } catch (e: Exception) {
                                            Log.e("SIGNALR_PARSING", "Error parsing booking data: ${e.message}")
                                        }
                                    }
                                    // Dismiss the incoming offer if the customer cancels
                                    "TripCancelledByCustomer" -> {
                                        // The countdown stops without sending a decline. The
                                        // reload then refreshes the trip card for the cancelled
                                        // booking.
                                        stopIncomingPopupAlertAndSound()
                                        layoutIncomingPopupCard.visibility = View.GONE
                                        toast("Request cancelled by customer.")
                                        loadActiveTripAndFlow()
                                    }
                                }
                            }
                        }

                        // The location service is only started when it is not already running, so
                        // repeated syncs do not start it again.
                        if (!LocationUpdateService.isRunning()) {
                            startLocationService()
                        }
                    } else {
                        if (LocationUpdateService.isRunning()) {
                            stopService(Intent(this, LocationUpdateService::class.java))
                        }
                        SignalRManager.disconnect()
                    }
                }
            }
        }
    }

    /**
     * Marks the driver available on the server. The status sync that follows is what connects the
     * hub and starts location updates. An empty user id stops here and releases the isProcessing
     * guard.
     */
    private fun goOnline() {
        if (isProcessing) return
        isProcessing = true

        val userGuid = session.userGuid
        if (userGuid.isEmpty()) {
            toast("Session expired. Please login again.")
            isProcessing = false
            return
        }

        api.setAvailability(userGuid, true) { success, msg ->
            runOnUiThread {
                isProcessing = false
                if (success) {
                    session.setIsOnline(true)
                    updateOnlineUI(true)
                    toast("You are now receiving bookings")
                    // Connects the hub and starts the location service for the online state.
                    syncDriverStatusFromServer()
                    loadActiveTripAndFlow()
                } else {
                    toast(msg)
                }
            }
        }
    }

    private fun goOffline() {
        if (isProcessing) return
        isProcessing = true

        val userGuid = session.userGuid
        // On success, any open offer card and its countdown are dropped along with location
        // updates and the hub, so no new offers can arrive.
        api.setAvailability(userGuid, false) { success, msg ->
            runOnUiThread {
                isProcessing = false
                if (success) {
                    session.setIsOnline(false)
                    updateOnlineUI(false)
                    stopIncomingPopupAlertAndSound()
                    layoutIncomingPopupCard.visibility = View.GONE
                    stopService(Intent(this, LocationUpdateService::class.java))
                    SignalRManager.disconnect()
                    toast("You are now offline")
                } else {
                    toast(msg)
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is enabled and fully opaque. The status colours are given as
     * ARGB values.
     */
    private fun updateOnlineUI(isOnline: Boolean) {
        btnGoOnline.isEnabled = !isOnline
        btnGoOffline.isEnabled = isOnline
        btnGoOnline.alpha = if (isOnline) 0.5f else 1.0f
        btnGoOffline.alpha = if (isOnline) 1.0f else 0.5f
        tvStatus.text = if (isOnline) "STATUS: ONLINE" else "STATUS: OFFLINE"
        tvStatus.setTextColor(if (isOnline) 0xFF00FF00.toInt() else 0xFFFF0000.toInt())
    }

    /**
     * Both buttons are disabled, so an unapproved driver can neither go online nor offline from
     * here.
     */
    private fun showPendingApprovalUI() {
        btnGoOnline.isEnabled = false
        btnGoOffline.isEnabled = false
        btnGoOnline.alpha = 0.5f
        btnGoOffline.alpha = 0.5f
        tvStatus.text = "APPROVAL PENDING"
        tvStatus.setTextColor(Color.parseColor("#FFA500"))
    }

    /**
     * From API 26 on, a service started this way must be started with startForegroundService,
     * which requires it to promote itself to the foreground shortly after.
     */
    private fun startLocationService() {
        val intent = Intent(this, LocationUpdateService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Puts a marker at a fixed default position at zoom 13, then moves to the device's last
     * location at zoom 15 when permissions allow.
     */
    override fun onMapReady(map: GoogleMap) {
        gMap = map
        gMap?.uiSettings?.isZoomControlsEnabled = true
        gMap?.uiSettings?.isMyLocationButtonEnabled = true
        val defaultLatLng = LatLng(29.0223, 79.4008)
        gMap?.addMarker(MarkerOptions().position(defaultLatLng).title("Operational Hub"))
        gMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 13f))
        if (PermissionHelper.hasAllPermissions(this)) {
            enableUserLocation()
        }
    }

    /**
     * Does nothing without fine location permission. lastLocation can be null when no fix is
     * cached, and then the camera stays where it was.
     */
    private fun enableUserLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gMap?.isMyLocationEnabled = true
            val client = LocationServices.getFusedLocationProviderClient(this)
            client.lastLocation.addOnSuccessListener { location: Location? ->
                location?.let { loc ->
                    val currentLatLng = LatLng(loc.latitude, loc.longitude)
                    gMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
                }
            }
        }
    }
}
