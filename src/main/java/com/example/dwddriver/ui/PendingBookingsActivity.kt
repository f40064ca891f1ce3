/*
 * Lists the bookings available to the signed-in driver for their stored service mode. Tapping a
 * booking opens BookingDetailActivity with its id, pickup and drop addresses and service mode as
 * extras. The list is requested again on every resume, and each successful response installs a
 * fresh adapter.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dwddriver.R
import com.example.dwddriver.adapters.BookingAdapter
import com.example.dwddriver.network.DriverApi

class PendingBookingsActivity : BaseActivity() {
    private lateinit var rvPendingBookings: RecyclerView
    private lateinit var api: DriverApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pending_bookings)

        rvPendingBookings = findViewById(R.id.rvPendingBookings)
        rvPendingBookings.layoutManager = LinearLayoutManager(this)
        api = DriverApi()

        loadAvailableBookings()
    }

    /**
     * Only a successful, non-null response changes the list. On failure the previously shown
     * adapter, if any, stays in place.
     */
    private fun loadAvailableBookings() {
        val serviceMode = getSession().getServiceMode()
        api.getAvailableBookings(getSession().getUserGuid(), serviceMode) { success, bookings ->
            runOnUiThread {
                if (success && bookings != null) {
                    val adapter = BookingAdapter(bookings) { booking ->
                        val intent = Intent(this@PendingBookingsActivity, BookingDetailActivity::class.java)
                        intent.putExtra("bookingId", booking.bookingId)
                        intent.putExtra("pickup", booking.pickupAddress)
                        intent.putExtra("drop", booking.dropAddress)
                        intent.putExtra("serviceMode", booking.serviceMode)
                        startActivity(intent)
                    }
                    rvPendingBookings.adapter = adapter
                }
            }
        }
    }

    /**
     * Reloads so the list reflects bookings changed while the driver was in another screen.
     */
    override fun onResume() {
        super.onResume()
        loadAvailableBookings()
    }
}
