/*
 * Shows and edits the driver's profile. On creation it binds the views, wires the toolbar and
 * buttons, then fetches the profile for the session's userGuid through DriverApi and fills the
 * form. Saving checks the name and city, then sends name, city and address. On success the
 * session's full name is refreshed and the screen closes. Picking an image shows it locally,
 * uploads it, stores the returned path in the session and reloads it with Glide from
 * AppConfig.baseUrl. Each API callback switches to the UI thread before touching views.
 */
package com.example.dwddriver.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.bumptech.glide.Glide
import com.example.dwddriver.R
import com.example.dwddriver.config.AppConfig
import com.example.dwddriver.network.DriverApi
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ProfileActivity : BaseActivity() {

    private lateinit var etName: EditText
    /**
     * Nullable, unlike the other views, so loadProfile writes the phone with a safe call.
     */
    private var etPhone: EditText? = null
    private lateinit var btnUpdate: Button
    private lateinit var ivSelfie: ImageView
    private lateinit var btnPickImage: FloatingActionButton
    private lateinit var progressBar: ProgressBar
    private lateinit var etCity: EditText
    private lateinit var etAddress: EditText

    /**
     * Set to the last URI picked in the image callback.
     */
    private var selectedImageUri: Uri? = null
    /**
     * One instance serves the profile load, the update and the image upload.
     */
    private val api = DriverApi()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        initViews()
        setupToolbar()
        setupListeners()
        // Runs last because its callback writes into the views bound by initViews, and showLoading
        // touches progressBar and both buttons.
        loadProfile()
    }

    private fun initViews() {
        etName = findViewById(R.id.etProfileName)
        etPhone = findViewById(R.id.etPhone)
        btnUpdate = findViewById(R.id.btnUpdateProfile)
        ivSelfie = findViewById(R.id.ivDriverSelfie)
        btnPickImage = findViewById(R.id.btnPickImage)
        progressBar = findViewById(R.id.progressBar)
        etCity = findViewById(R.id.etProfileCity)
        etAddress = findViewById(R.id.etProfileAddress)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupListeners() {
        btnPickImage.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        // Checks the name first and then the city, stopping at the first empty one; the address
        // may be left empty.
        btnUpdate.setOnClickListener {
            val name = etName.text.toString().trim()
            val city = etCity.text.toString().trim()
            val address = etAddress.text.toString().trim()
            if (name.isEmpty()) {
                etName.error = "Full name cannot be empty"
                etName.requestFocus()
                return@setOnClickListener
            }

            if (city.isEmpty()) {
                etCity.error = "Please enter your city"
                return@setOnClickListener
            }

            // updateProfile reads the fields again and checks only the name, so the city check
            // exists only in this click path.
            updateProfile()
        }
    }

    private fun loadProfile() {
        showLoading(true)

        val userGuid = getSession().userGuid

        // Success alone is not enough; a null data payload is also treated as a failure below.
        api.getProfile(userGuid) { success, data ->
            runOnUiThread {
                showLoading(false)
                if (success && data != null) {
                    // Populate text views
                    etName.setText(data.optString("fullName", "N/A"))
                    etPhone?.setText(data.optString("phoneNumber", "N/A"))
                    etCity.setText(data.optString("city", ""))
                    etAddress.setText(data.optString("address", ""))
                    // These three fields are looked up by id at fill time rather than kept as
                    // members.
                    findViewById<EditText>(R.id.etAadhaar).setText(data.optString("aadhaarNumber", "N/A"))
                    findViewById<EditText>(R.id.etPAN).setText(data.optString("panNumber", "N/A"))
                    findViewById<EditText>(R.id.etDL).setText(data.optString("drivingLicenseNumber", "N/A"))

                    // Save the image path in the session and show it
                    val profileImage = data.optString("profileImage", "")
                    if (profileImage.isNotEmpty()) {
                        // The raw relative path is stored in the session before any attempt to
                        // display it.
                        getSession().saveProfileImage(profileImage)

                        // Strip the trailing slash from the base URL before appending the path
                        val fullImageUrl = AppConfig.baseUrl.removeSuffix("/") + profileImage

                        // The response can arrive after the screen has closed, and Glide rejects a
                        // destroyed activity, so the load is skipped in that case.
                        if (!isFinishing && !isDestroyed) {
                            Glide.with(this)
                                .load(fullImageUrl)
                                .placeholder(R.drawable.placeholder_user)
                                .error(R.drawable.placeholder_user)
                                .into(ivSelfie)
                        }
                    }
                } else {
                    // Covers both a failed call and a successful call that returned no data.
                    Toast.makeText(this, "Failed to load profile", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The buttons stay disabled until the callback runs, which blocks a second submit during the
     * request.
     */
    private fun updateProfile() {
        val name = etName.text.toString().trim()
        val city = etCity.text.toString().trim()
        val address = etAddress.text.toString().trim()

        if (name.isEmpty()) {
            etName.error = "Name is required"
            return
        }

        showLoading(true)
        val userGuid = getSession().userGuid

        api.updateProfile(userGuid, name, city, address) { success, message ->
            runOnUiThread {
                showLoading(false)
                if (success) {
                    // The session name is updated only after the server accepts it, then the
                    // screen closes.
                    getSession().saveFullName(name)
                    Toast.makeText(this, "Profile updated successfully", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this, "Update failed: $message", Toast.LENGTH_LONG).show()
                }
            }
        }
    }



    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires. A cancelled pick gives a null URI and nothing happens.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            selectedImageUri = it
            ivSelfie.setImageURI(it) // Local preview before upload

            val userGuid = getSession().userGuid
            // Passes the activity as the context so the API can read the picked content URI.
            api.uploadProfileImage(userGuid, it, this) { imgSuccess, imgPath ->
                runOnUiThread {
                    if (imgSuccess && imgPath != null) {
                        // Keeps the session's image path in step with the server's copy, as
                        // loadProfile does.
                        getSession().saveProfileImage(imgPath)

                        // Strip the trailing slash from the base URL before appending the path
                        val fullImageUrl = AppConfig.baseUrl.removeSuffix("/") + imgPath

                        if (!isFinishing && !isDestroyed) {
                            Glide.with(this)
                                .load(fullImageUrl)
                                .placeholder(R.drawable.placeholder_user)
                                .error(R.drawable.placeholder_user)
                                .into(ivSelfie)
                        }
                        // Shown even when the Glide load was skipped because the activity was
                        // closing.
                        Toast.makeText(this, "Image uploaded", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Used by the profile load and the update, but not by the image upload.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnUpdate.isEnabled = !show
        btnPickImage.isEnabled = !show
    }
}
