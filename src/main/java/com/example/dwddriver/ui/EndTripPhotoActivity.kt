/*
 * Collects four exterior photos at the end of a trip, uploads them, completes the trip and opens
 * its bill. The trip's figures arrive as Intent extras. Each photo button calls openCameraFor with
 * a slot number from 1 to 4, which creates a file URI and launches the camera, and the result
 * callback stores that URI in the matching slot. Upload is allowed only once all four slots are
 * filled, and then runs a chain of steps: uploadEndTripPhotos, then completeTrip, then clearing
 * the session's trip state, then getBillDetailsById, and finally BillActivity. The pending slot
 * and URI, along with the four stored URIs, are saved in onSaveInstanceState and restored in
 * onCreate.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.example.dwddriver.R
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.utils.SessionManager
import java.io.File

class EndTripPhotoActivity : AppCompatActivity() {

    private var bookingId = 0
    private var driverGuid = ""

    /**
     * These four values are not used on this screen; they are passed unchanged to completeTrip.
     */
    private var startOdometer = 0
    private var endKm = 0
    private var toll = 0.0
    private var parking = 0.0

    private lateinit var imgFront: ImageView
    private lateinit var imgBack: ImageView
    private lateinit var imgLeft: ImageView
    private lateinit var imgRight: ImageView

    private lateinit var btnFront: Button
    private lateinit var btnBack: Button
    private lateinit var btnLeft: Button
    private lateinit var btnRight: Button
    private lateinit var btnUpload: Button

    private lateinit var progressUpload: ProgressBar
    private lateinit var tvProgress: TextView

    /**
     * Each slot stays null until a capture for it succeeds. A retake replaces the earlier URI.
     */
    private var frontUri: Uri? = null
    private var backUri: Uri? = null
    private var leftUri: Uri? = null
    private var rightUri: Uri? = null

    /**
     * 1 is front, 2 is back, 3 is left and 4 is right; 0 means no capture has been requested yet.
     */
    private var currentPhotoType = 0
    private var currentPhotoUri: Uri? = null

    /**
     * The launcher is registered as a field initializer because registerForActivityResult must run
     * before the activity reaches STARTED. The camera writes to the EXTRA_OUTPUT file, so the
     * result Intent is ignored and the URI comes from currentPhotoUri. A cancelled capture leaves
     * the slot unchanged.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

            if (it.resultCode == RESULT_OK && currentPhotoUri != null) {
                when (currentPhotoType) {
                    1 -> { frontUri = currentPhotoUri; imgFront.setImageURI(frontUri) }
                    2 -> { backUri = currentPhotoUri; imgBack.setImageURI(backUri) }
                    3 -> { leftUri = currentPhotoUri; imgLeft.setImageURI(leftUri) }
                    4 -> { rightUri = currentPhotoUri; imgRight.setImageURI(rightUri) }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_trip_photo)

        // Missing extras fall back to 0, an empty string and 0.0.
        bookingId = intent.getIntExtra("bookingId", 0)
        driverGuid = intent.getStringExtra("driverGuid") ?: ""

        startOdometer = intent.getIntExtra("startOdometer", 0)
        endKm = intent.getIntExtra("endKm", 0)
        toll = intent.getDoubleExtra("toll", 0.0)
        parking = intent.getDoubleExtra("parking", 0.0)

        // initViews has to run before the restore below, because the restore calls setImageURI on
        // these views. A null URI clears the image.
        initViews()

        // A capture that outlives this screen (rotation, low memory) still lands in its slot.
        savedInstanceState?.let {
            currentPhotoType = it.getInt("currentPhotoType")
            currentPhotoUri = it.getParcelable("currentPhotoUri")
            frontUri = it.getParcelable("frontUri"); imgFront.setImageURI(frontUri)
            backUri = it.getParcelable("backUri"); imgBack.setImageURI(backUri)
            leftUri = it.getParcelable("leftUri"); imgLeft.setImageURI(leftUri)
            rightUri = it.getParcelable("rightUri"); imgRight.setImageURI(rightUri)
        }

        btnFront.setOnClickListener { openCameraFor(1) }
        btnBack.setOnClickListener { openCameraFor(2) }
        btnLeft.setOnClickListener { openCameraFor(3) }
        btnRight.setOnClickListener { openCameraFor(4) }

        btnUpload.setOnClickListener {
            // This check is what keeps the !! calls in uploadPhotos from throwing.
            if (frontUri == null || backUri == null || leftUri == null || rightUri == null) {
                toast("All 4 photos are required")
                return@setOnClickListener
            }
            uploadPhotos()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentPhotoType", currentPhotoType)
        outState.putParcelable("currentPhotoUri", currentPhotoUri)
        outState.putParcelable("frontUri", frontUri)
        outState.putParcelable("backUri", backUri)
        outState.putParcelable("leftUri", leftUri)
        outState.putParcelable("rightUri", rightUri)
    }

    private fun initViews() {
        imgFront = findViewById(R.id.imgFront)
        imgBack = findViewById(R.id.imgBack)
        imgLeft = findViewById(R.id.imgLeft)
        imgRight = findViewById(R.id.imgRight)

        btnFront = findViewById(R.id.btnFront)
        btnBack = findViewById(R.id.btnBack)
        btnLeft = findViewById(R.id.btnLeft)
        btnRight = findViewById(R.id.btnRight)

        btnUpload = findViewById(R.id.btnUpload)
        progressUpload = findViewById(R.id.progressUpload)
    }

    private fun openCameraFor(type: Int) {
        currentPhotoType = type
        try {
            // Adding the current millisecond count to the name gives each capture its own file in
            // the app-specific pictures directory.
            val photoFile = File(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "END_IMG_${System.currentTimeMillis()}.jpg"
            )

            // The authority must match a FileProvider declared as the package name plus
            // ".provider". If the file's path isn't covered by that provider, getUriForFile
            // throws, and the catch below reports the error.
            currentPhotoUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.provider",
                photoFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
            }

            // If no camera app is found, currentPhotoUri is still set, but no result will arrive
            // for it.
            if (intent.resolveActivity(packageManager) != null) {
                cameraLauncher.launch(intent)
            } else {
                toast("No camera app found")
            }
        } catch (e: Exception) {
            // currentPhotoType has already changed by this point, but no slot is touched until a
            // successful result arrives.
            toast("Camera error")
            e.printStackTrace()
        }
    }

    /* ================= UPLOAD PHOTOS + COMPLETE TRIP ================= */

    private fun uploadPhotos() {
        // The button is disabled so a second upload can't start while one is in progress.
        progressUpload.visibility = ProgressBar.VISIBLE
        btnUpload.isEnabled = false

        val api = DriverApi()

        api.uploadEndTripPhotos(
            bookingId,
            frontUri!!,
            backUri!!,
            leftUri!!,
            rightUri!!,
            this,
            { percent ->
                runOnUiThread {
                    // The same percent value drives both the bar and the button label.
                    progressUpload.progress = percent
                    btnUpload.text = "Uploading $percent%"
                }
            }
        ) { success, message ->

            runOnUiThread {
                if (success) {
                    // Trip completion is attempted only after all photos have uploaded
                    // successfully.
                    DriverApi().completeTrip(
                        bookingId,
                        driverGuid,
                        startOdometer,
                        endKm,
                        toll,
                        parking
                    ) { tripOk, tripMsg ->

                        runOnUiThread {
                            if (tripOk) {
                                // Cleared as in ActiveTripActivity, so the next trip starts at zero
                                // distance.
                                SessionManager.getInstance(this).clearActiveBookingId()
                                SessionManager.getInstance(this).clearRunningDistanceKm()
                                // The session is cleared before the bill lookup, so the trip
                                // counts as ended even if the bill can't be fetched.
                                DriverApi().getBillDetailsById(bookingId) { billSuccess, billJson ->
                                    runOnUiThread {
                                        if (billSuccess && billJson != null) {
                                            val intent = Intent(this@EndTripPhotoActivity, BillActivity::class.java)
                                            intent.putExtra("BILL_DATA", billJson.toString())
                                            startActivity(intent)

                                            // finish removes this screen, so pressing Back on the
                                            // bill does not return to the photo upload.
                                            finish()
                                        } else {
                                            // Even though the trip is already complete here, the
                                            // upload controls are reset so the driver can retry.
                                            toast("Bill not found")
                                            progressUpload.visibility = ProgressBar.GONE
                                            btnUpload.text = "Upload"
                                            btnUpload.isEnabled = true
                                        }
                                    }
                                }
                            } else {
                                // The trip service's message is shown, and the button is
                                // re-enabled for another attempt.
                                toast(tripMsg)
                                btnUpload.isEnabled = true
                            }
                        }
                    }
                } else {
                    // A failed upload resets the bar, the label and the button so the same four
                    // photos can be sent again.
                    progressUpload.visibility = ProgressBar.GONE
                    btnUpload.text = "Upload"
                    btnUpload.isEnabled = true
                    toast(message)
                }
            }
        }
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
