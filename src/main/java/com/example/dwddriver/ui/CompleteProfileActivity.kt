/*
 * Collects a driver's name, city, Aadhaar and DL numbers, service mode and document photos, then
 * posts them as one multipart form and opens the dashboard on success. All image picks share one
 * GetContent launcher. Each upload button sets currentImageSelection just before launching, so the
 * callback knows which Uri slot and button to update. The radio group switches between mode 1 and
 * mode 2 and shows the RC photo button only in mode 2. submitProfile validates, builds the form,
 * sends it through OkHttp, and returns to the UI thread to read the JSON reply.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.example.dwddriver.R
import com.example.dwddriver.config.AppConfig
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class CompleteProfileActivity : BaseActivity() {

    private lateinit var etFullName: EditText
    private lateinit var etAadharNumber: EditText
    private lateinit var etDlNumber: EditText
    private lateinit var rgServiceMode: RadioGroup
    private lateinit var rbHireDriver: RadioButton
    private lateinit var rbCabDriver: RadioButton
    private lateinit var spCity: Spinner

    private lateinit var btnAadhaarFront: Button
    private lateinit var btnAadhaarBack: Button
    private lateinit var btnDlFront: Button
    private lateinit var btnDlBack: Button
    private lateinit var btnRcPhoto: Button
    private lateinit var btnSubmitProfile: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Each Uri stays null until its picker returns an image. submitProfile reads them to check the
     * required documents and to decide which image parts to attach.
     */
    private var uriAadhaarFront: Uri? = null
    private var uriAadhaarBack: Uri? = null
    private var uriDlFront: Uri? = null
    private var uriDlBack: Uri? = null
    private var uriRcPhoto: Uri? = null

    private var selectedServiceMode = 1   // 1 = Hire Driver, 2 = Cab Driver
    /**
     * Values 1 to 5 map to Aadhaar front, Aadhaar back, DL front, DL back and RC photo. Any other
     * value, such as the initial 0, matches no branch in the callback, so the picked Uri is
     * ignored.
     */
    private var currentImageSelection = 0

    /**
     * One client instance is shared by every submission from this activity.
     */
    private val client = OkHttpClient()

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the activity result API requires.
     */
    private val pickImageLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                when (currentImageSelection) {
                    1 -> {
                        uriAadhaarFront = uri
                        btnAadhaarFront.text = "Aadhar Front ✓"
                        btnAadhaarFront.setBackgroundColor(Color.parseColor("#4CAF50"))
                    }
                    2 -> {
                        uriAadhaarBack = uri
                        btnAadhaarBack.text = "Aadhar Back ✓"
                        btnAadhaarBack.setBackgroundColor(Color.parseColor("#4CAF50"))
                    }
                    3 -> {
                        uriDlFront = uri
                        btnDlFront.text = "DL Front ✓"
                        btnDlFront.setBackgroundColor(Color.parseColor("#4CAF50"))
                    }
                    4 -> {
                        uriDlBack = uri
                        btnDlBack.text = "DL Back ✓"
                        btnDlBack.setBackgroundColor(Color.parseColor("#4CAF50"))
                    }
                    5 -> {
                        uriRcPhoto = uri
                        btnRcPhoto.text = "RC Photo ✓"
                        btnRcPhoto.setBackgroundColor(Color.parseColor("#4CAF50"))
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)

        etFullName = findViewById(R.id.etFullName)
        etAadharNumber = findViewById(R.id.etAadharNumber)
        etDlNumber = findViewById(R.id.etDlNumber)
        rgServiceMode = findViewById(R.id.rgServiceMode)
        rbHireDriver = findViewById(R.id.rbHireDriver)
        rbCabDriver = findViewById(R.id.rbCabDriver)
        spCity = findViewById(R.id.spCity)
        btnAadhaarFront = findViewById(R.id.btnAadharFront)
        btnAadhaarBack = findViewById(R.id.btnAadharBack)
        btnDlFront = findViewById(R.id.btnDlFront)
        btnDlBack = findViewById(R.id.btnDlBack)
        btnRcPhoto = findViewById(R.id.btnRcPhoto)
        btnSubmitProfile = findViewById(R.id.btnSubmitProfile)
        progressBar = findViewById(R.id.progressBar)

        // Hidden at first because selectedServiceMode starts at 1, and the RC photo is only needed
        // for mode 2.
        btnRcPhoto.visibility = View.GONE

        // ServiceMode listener
        rgServiceMode.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rbCabDriver) {
                selectedServiceMode = 2
                btnRcPhoto.visibility = View.VISIBLE
            } else {
                // Leaving cab mode clears uriRcPhoto, so an RC image picked earlier is not checked
                // or uploaded in mode 1.
                selectedServiceMode = 1
                btnRcPhoto.visibility = View.GONE
                uriRcPhoto = null
                btnRcPhoto.text = "Upload RC Photo"
            }
        }

        // City Spinner
        val cities = listOf("Agra", "Lucknow", "Kanpur", "Jaipur", "Delhi NCR", "Dehradun", "Chandigarh", "Meerut", "Mathura")
        // Wraps the fixed city list, so the spinner always holds one of these names.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cities)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spCity.adapter = adapter

        // Document Upload Listeners
        btnAadhaarFront.setOnClickListener {
            // The selection must be set before launch, because the result arrives later in the
            // shared callback, which reads it there.
            currentImageSelection = 1
            pickImageLauncher.launch("image/*")
        }

        btnAadhaarBack.setOnClickListener {
            currentImageSelection = 2
            pickImageLauncher.launch("image/*")
        }

        btnDlFront.setOnClickListener {
            currentImageSelection = 3
            pickImageLauncher.launch("image/*")
        }

        btnDlBack.setOnClickListener {
            currentImageSelection = 4
            pickImageLauncher.launch("image/*")
        }

        btnRcPhoto.setOnClickListener {
            currentImageSelection = 5
            pickImageLauncher.launch("image/*")
        }

        btnSubmitProfile.setOnClickListener {
            submitProfile()
        }
    }

    private fun submitProfile() {
        val name = etFullName.text.toString().trim()
        val city = spCity.selectedItem.toString()
        val aadhar = etAadharNumber.text.toString().trim()
        val dl = etDlNumber.text.toString().trim()

        // Only the Aadhaar length is checked, not its characters. For example, "1234 5678 90" is
        // 12 characters and passes.
        if (name.isEmpty() || city.isEmpty() || aadhar.length != 12 || dl.isEmpty()) {
            Toast.makeText(this, "Enter Name, City, 12-digit Aadhar & DL Number", Toast.LENGTH_SHORT).show()
            return
        }

        if (uriAadhaarFront == null || uriAadhaarBack == null || uriDlFront == null || uriDlBack == null) {
            Toast.makeText(this, "Please upload all mandatory documents (Aadhaar + DL)", Toast.LENGTH_SHORT).show()
            return
        }

        // The RC photo is required only in mode 2, which matches when its button is visible.
        if (selectedServiceMode == 2 && uriRcPhoto == null) {
            Toast.makeText(this, "Please upload RC Photo for Cab Driver registration", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the submit button while the request is in flight stops a second tap from
        // sending a duplicate post. Both callbacks turn it back on.
        showLoading(true)

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        // The driver is identified by userGuid and phone, taken from getSession().
        builder.addFormDataPart("DriverGuid", getSession().userGuid)
        builder.addFormDataPart("PhoneNumber", getSession().phone)
        builder.addFormDataPart("FullName", name)
        builder.addFormDataPart("City", city)
        builder.addFormDataPart("AadhaarNumber", aadhar)
        builder.addFormDataPart("DrivingLicenseNumber", dl)
        builder.addFormDataPart("ServiceMode", selectedServiceMode.toString())

        // The part names are the server's field keys. In mode 1 uriRcPhoto is null, so only the
        // four mandatory images are attached.
        uriAadhaarFront?.let { addImageToBuilder(builder, "AadhaarFront", it) }
        uriAadhaarBack?.let { addImageToBuilder(builder, "AadhaarBack", it) }
        uriDlFront?.let { addImageToBuilder(builder, "DlFront", it) }
        uriDlBack?.let { addImageToBuilder(builder, "DlBack", it) }
        uriRcPhoto?.let { addImageToBuilder(builder, "RcPhoto", it) }

        // The path is joined by plain concatenation, so AppConfig.baseUrl must end with a slash.
        val request = Request.Builder()
            .url(AppConfig.baseUrl + "api/driverapi/complete-profile")
            .post(builder.build())
            .build()

        // enqueue runs the call on an OkHttp background thread. For that reason, every view or
        // Toast update inside the callbacks is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    Toast.makeText(this@CompleteProfileActivity, "Network Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on the background thread, because string() does I/O and
                // can be consumed only once. A missing body becomes "", which makes JSONObject
                // throw and lands in the catch block.
                val resBody = response.body?.string() ?: ""

                Log.d("PROFILE_RESPONSE", "Status: ${response.code} | Body: $resBody")

                runOnUiThread {
                    showLoading(false)

                    try {
                        val json = JSONObject(resBody)

                        // Success needs both an HTTP 2xx code and "success": true in the body. A
                        // 2xx reply with success false or missing is handled as a failure.
                        if (response.isSuccessful && json.optBoolean("success", false)) {
                            Toast.makeText(this@CompleteProfileActivity, "Profile Submitted Successfully!", Toast.LENGTH_LONG).show()

                            goToDashboard(isActive = false)
                        } else {
                            var errorMsg = "Unknown error from server"

                            // "errors" is read as an object mapping field names to arrays of
                            // messages, and only the first key's first message is shown. For
                            // example, {"errors":{"FullName":["Required"]}} gives "FullName:
                            // Required". Otherwise "message" and then "title" are tried.
                            if (json.has("errors")) {
                                val errors = json.getJSONObject("errors")
                                val firstKey = errors.keys().next()
                                errorMsg = "$firstKey: ${errors.getJSONArray(firstKey).getString(0)}"
                            } else if (json.has("message")) {
                                errorMsg = json.getString("message")
                            } else if (json.has("title")) {
                                errorMsg = json.getString("title")
                            }

                            Toast.makeText(this@CompleteProfileActivity, "Failed: $errorMsg", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Log.e("PROFILE_ERROR", "Raw response: $resBody", e)
                        Toast.makeText(this@CompleteProfileActivity, "Server error. Check Logcat → PROFILE_RESPONSE", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * The new-task and clear-task flags remove this activity from the back stack, so Back cannot
     * return to the form. Here isActive is always passed as false.
     */
    private fun goToDashboard(isActive: Boolean) {
        val intent = Intent(this, DriverDashboardActivity::class.java)
        intent.putExtra("IS_ACTIVE", isActive)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Reads the whole image into memory and labels it image/jpeg with the file name key.jpg,
     * whatever the real format is. If openInputStream returns null, no part is added for that key.
     */
    private fun addImageToBuilder(builder: MultipartBody.Builder, key: String, uri: Uri) {
        contentResolver.openInputStream(uri)?.use { stream ->
            val bytes = stream.readBytes()
            builder.addFormDataPart(key, "$key.jpg", RequestBody.create("image/jpeg".toMediaTypeOrNull(), bytes))
        }
    }

    /**
     * Shows the spinner and disables submit together, so the button stays off exactly while a
     * request is pending.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnSubmitProfile.isEnabled = !show
    }
}
