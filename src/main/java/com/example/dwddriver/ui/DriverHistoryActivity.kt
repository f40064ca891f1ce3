/*
 * Shows a driver's past trips in a list with their total earnings and opens a detailed bill when a
 * row is tapped. onCreate sets up the toolbar and an empty list, then asks DriverApi for the
 * history of the GUID stored in the session. When a row is tapped, the adapter's callback passes
 * that row's booking id to fetchAndOpenDetailedBill, which requests the bill and hands its JSON
 * text to BillActivity. Both DriverApi callbacks switch to the UI thread through runOnUiThread
 * before they touch any views.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dwddriver.R
import com.example.dwddriver.adapters.HistoryAdapter
import com.example.dwddriver.network.DriverApi

class DriverHistoryActivity : BaseActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var tvTotal: TextView
    /**
     * One DriverApi instance serves both the history request and the bill requests on this screen.
     */
    private val api = DriverApi()
    private lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_history)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        rvHistory = findViewById(R.id.rvBillHistory)
        tvTotal = findViewById(R.id.tvTotalEarnings)

        rvHistory.layoutManager = LinearLayoutManager(this)

        // The adapter starts empty so the list is attached before the network reply arrives; the
        // lambda receives the booking id of the tapped row.
        adapter = HistoryAdapter(emptyList()) { bookingId ->
            fetchAndOpenDetailedBill(bookingId)
        }
        rvHistory.adapter = adapter

        loadBillHistory()
    }

    private fun loadBillHistory() {
        val guid = getSession().getUserGuid()
        Log.d("DEBUG_HISTORY", "Session GUID: $guid")

        // An empty GUID stops here, so no history request is sent without a driver identity.
        if (guid.isEmpty()) {
            Toast.makeText(this, "Session Error: Re-login required", Toast.LENGTH_SHORT).show()
            return
        }

        api.getDriverHistory(guid) { success, list, totalEarnings ->
            runOnUiThread {
                // A failed call and a null or empty list both end in the same toast, and the total
                // and list keep whatever they showed before.
                if (success && !list.isNullOrEmpty()) {
                    // String.format rounds to two decimals with the device's default locale, so
                    // 1234.5 becomes "1234.50", with a comma as separator in some locales.
                    val formattedTotal = String.format("%.2f", totalEarnings)
                    tvTotal.text = "\u20b9 $formattedTotal"
                    adapter.updateList(list)
                    Log.d("DEBUG_HISTORY", "List loaded with ${list.size} items")
                } else {
                    Toast.makeText(this, "No trips found for this driver ID", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun fetchAndOpenDetailedBill(bookingId: Int) {
        // Validation: If ID is 0, don't even call the API
        if (bookingId == 0) {
            Log.e("DEBUG_HISTORY", "ERROR: Adapter passed BookingId as 0. Check JSON keys!")
            Toast.makeText(this, "Invalid Booking ID", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d("DEBUG_HISTORY", "Fetching details for ID: $bookingId")

        api.getBillDetailsById(bookingId) { success, billJson ->
            runOnUiThread {
                if (success && billJson != null) {
                    Log.d("DEBUG_HISTORY", "Bill Found: ${billJson.toString().take(100)}...")
                    val intent = Intent(this, BillActivity::class.java)
                    // The bill travels as its JSON string form, so the receiving screen must read
                    // it back under the same "BILL_DATA" key.
                    intent.putExtra("BILL_DATA", billJson.toString())
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Detailed bill not found for ID: $bookingId", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
