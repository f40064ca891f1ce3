/*
 * Collects a vehicle's registration number, brand, model, category and an RC document image, then
 * submits them for the signed-in driver through DriverApi.addVehicle. The launcher stores the
 * picked image Uri in selectedRcUri, and submitVehicleData reads it later. Before any request,
 * submitVehicleData checks every text field, the category choice, that Uri and the session guid.
 * While the request runs the submit button is disabled. The callback re-enables it on the main
 * thread, then either closes the screen or shows the returned message.
 */
package com.example.dwddriver.ui.vehicles

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.example.dwddriver.R
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.ui.BaseActivity
import com.google.android.material.textfield.TextInputEditText

class AddVehicleActivity : BaseActivity() {

    private lateinit var etRegNo: TextInputEditText
    private lateinit var etBrand: TextInputEditText
    private lateinit var etModel: TextInputEditText
    private lateinit var spinnerCategory: Spinner
    private lateinit var btnUploadRC: Button
    private lateinit var btnSubmitVehicle: Button

    // Uri of the selected RC document image
    private var selectedRcUri: Uri? = null

    // Launcher for selecting file from gallery
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only an OK result reaches here, so cancelling the picker keeps any earlier selection
            // and label.
            val data: Intent? = result.data
            // If the result Intent or its data is null, the field becomes null and
            // submitVehicleData stops at its RC check.
            selectedRcUri = data?.data
            btnUploadRC.text = "RC Selected (Click to change)"
            btnUploadRC.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_on_background, 0, 0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vehicle)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // Bind Views
        etRegNo = findViewById(R.id.etRegNo)
        etBrand = findViewById(R.id.etBrand)
        etModel = findViewById(R.id.etModel)
        spinnerCategory = findViewById(R.id.spinnerCategory)
        btnUploadRC = findViewById(R.id.btnUploadRC)
        btnSubmitVehicle = findViewById(R.id.btnSubmitVehicle)

        setupSpinner()

        // 1. Upload Button Click -> Open Gallery
        btnUploadRC.setOnClickListener {
            // ACTION_PICK with an image MIME type asks the user to choose an image; the choice
            // comes back through pickImageLauncher.
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
            }
            pickImageLauncher.launch(intent)
        }

        // 2. Submit Button Click -> Call API
        btnSubmitVehicle.setOnClickListener {
            submitVehicleData()
        }
    }

    private fun setupSpinner() {
        // Position 0 is a placeholder that submitVehicleData rejects. Every later position is sent
        // as the category ID, so this order fixes the mapping: Hatchback is 1, Sedan 2, SUV 3,
        // Auto 4 and Bike 5.
        val categories = arrayOf("Select Category", "Hatchback", "Sedan", "SUV", "Auto", "Bike")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categories)
        spinnerCategory.adapter = adapter
    }

    private fun submitVehicleData() {
        val regNo = etRegNo.text.toString().trim()
        val brand = etBrand.text.toString().trim()
        val model = etModel.text.toString().trim()
        val categoryIndex = spinnerCategory.selectedItemPosition

        // 1. Validation
        if (regNo.isEmpty() || brand.isEmpty() || model.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }
        if (categoryIndex == 0) {
            Toast.makeText(this, "Please select a vehicle category", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedRcUri == null) {
            Toast.makeText(this, "Please upload RC document", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. Get Driver ID
        val driverGuid = session.userGuid
        // An empty userGuid stops the submission before any network call.
        if (driverGuid.isEmpty()) {
            Toast.makeText(this, "Session Error: Driver ID missing", Toast.LENGTH_SHORT).show()
            return
        }

        // 3. UI Loading State
        btnSubmitVehicle.isEnabled = false
        // The button was disabled on the line above, so a second tap cannot send a duplicate
        // request until the callback resets both its state and its label.
        btnSubmitVehicle.text = "Uploading Document..."

        // 4. Call API
        val api = DriverApi()

        api.addVehicle(
            context = this,
            driverGuid = driverGuid,
            regNo = regNo,
            brand = brand,
            modelName = model,
            categoryId = categoryIndex, // 1=Hatchback, 2=Sedan etc.
            seatingCapacity = 4,
            rcUri = selectedRcUri!!,
            callback = { success, message ->
                // Run UI updates on Main Thread
                runOnUiThread {
                    // The button is restored whatever the result, so the driver can retry after a
                    // failure.
                    btnSubmitVehicle.isEnabled = true
                    btnSubmitVehicle.text = "Submit for Verification"

                    if (success) {
                        Toast.makeText(this, "Vehicle submitted successfully!", Toast.LENGTH_LONG).show()
                        // Finishing returns to MyVehiclesActivity, whose onRestart fetches the
                        // list again so the new vehicle appears.
                        finish() // Close screen
                    } else {
                        // The screen stays open with all inputs and the chosen Uri kept, so a
                        // retry needs only another tap.
                        Toast.makeText(this, "Failed: $message", Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }
}
