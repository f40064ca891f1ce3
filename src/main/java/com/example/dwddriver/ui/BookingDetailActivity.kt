/*
 * Shows a booking's pickup and drop from intent extras and lets the driver accept it once a
 * consent checkbox is ticked. The checkbox listener toggles the accept button's enabled state and
 * opacity. A click sends bookingId and the session's driver guid to DriverApi.acceptDuty. Its
 * callback, moved to the main thread, either opens ActiveTripActivity with the same bookingId or
 * shows the returned message.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.example.dwddriver.R
import com.example.dwddriver.network.DriverApi

class BookingDetailActivity : BaseActivity() {

    /**
     * Read once in onCreate and 0 when the extra is missing; that 0 is still sent to acceptDuty
     * unchanged.
     */
    private var bookingId : Int = 0
    private lateinit var api : DriverApi


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_booking_detail)

        api = DriverApi()
        bookingId = intent.getIntExtra("bookingId", 0)

        val pickup = intent.getStringExtra("pickup") ?: "N/A"
        val drop = intent.getStringExtra("drop") ?: "N/A"

        val tvPickup = findViewById<TextView>(R.id.tvDetailPickup)
        val tvDrop = findViewById<TextView>(R.id.tvDetailDrop)
        val btnAccept = findViewById<Button>(R.id.btnConfirmAccept)
        val cbAgree = findViewById<CheckBox>(R.id.cbAgree)

        tvPickup.text = "Pickup: $pickup"
        tvDrop.text = "Drop: $drop"

        // This fires only when the box changes, so the button's state before the first tick comes
        // from the layout.
        cbAgree.setOnCheckedChangeListener{
                _, isChecked ->
            btnAccept.isEnabled = isChecked
            if(isChecked){
                btnAccept.alpha = 1.0f
            } else{
                btnAccept.alpha = 0.5f
            }
        }


        btnAccept.setOnClickListener {
            val driverGuid = session.getUserGuid()
            // An empty guid stops here before any network call is made.
            if (driverGuid.isEmpty()) {
                Toast.makeText(this, "Session error. Please login again.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            api.acceptDuty(bookingId, driverGuid) { success, message ->
                runOnUiThread {
                    if (success) {
                        Toast.makeText(this, "Booking Accepted Successfully!", Toast.LENGTH_SHORT).show()

                        // Navigate to ActiveTrip
                        val intent = Intent(this, ActiveTripActivity::class.java)
                        intent.putExtra("bookingId", bookingId)
                        // Clearing the task means back from the trip screen cannot return to these
                        // booking details.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this, "Acceptance Failed: $message", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
