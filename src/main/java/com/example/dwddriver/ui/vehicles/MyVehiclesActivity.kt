/*
 * Shows the signed-in driver's vehicles as a list fetched by driver guid through
 * DriverApi.getMyVehicles, with a progress bar while loading and an empty-state layout otherwise.
 * fetchMyVehicles runs on create and on every restart, so returning from AddVehicleActivity, which
 * the floating button opens, reloads the list. Each successful, non-empty result gets a new
 * VehicleAdapter, which binds each VehicleModel to an item_vehicle row marked verified or pending.
 */
package com.example.dwddriver.ui.vehicles

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dwddriver.R
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.ui.BaseActivity
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class MyVehiclesActivity : BaseActivity() {

    private lateinit var rvVehicles: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmptyState: LinearLayout
    private lateinit var adapter: VehicleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_vehicles)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        rvVehicles = findViewById(R.id.rvVehicles)
        progressBar = findViewById(R.id.progressBar)
        layoutEmptyState = findViewById(R.id.layoutEmptyState)

        rvVehicles.layoutManager = LinearLayoutManager(this)

        findViewById<ExtendedFloatingActionButton>(R.id.fabAddVehicle).setOnClickListener {
            startActivity(Intent(this, AddVehicleActivity::class.java))
        }

        fetchMyVehicles()
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the add screen, the list is fetched again so a new vehicle shows.
        fetchMyVehicles()
    }

    private fun fetchMyVehicles() {
        val driverGuid = session.userGuid
        // An empty guid returns before any view is touched, so the progress bar is not shown.
        if (driverGuid.isEmpty()) {
            Toast.makeText(this, "Session Error: Driver ID missing", Toast.LENGTH_SHORT).show()
            return
        }

        // Each fetch starts from the loading state alone, hiding both the list and the empty state
        // until the callback decides.
        progressBar.visibility = View.VISIBLE
        layoutEmptyState.visibility = View.GONE
        rvVehicles.visibility = View.GONE

        val api = DriverApi()
        api.getMyVehicles(driverGuid) { success, vehicleList ->
            runOnUiThread {
                // Running inside runOnUiThread keeps these view changes on the main thread.
                progressBar.visibility = View.GONE

                // A failed call, a null list and an empty list all end in the empty state, so a
                // failed request looks the same as having no vehicles.
                if (success && vehicleList != null && vehicleList.isNotEmpty()) {
                    rvVehicles.visibility = View.VISIBLE
                    // A new adapter replaces the old one on every fetch instead of updating it in
                    // place.
                    adapter = VehicleAdapter(vehicleList)
                    rvVehicles.adapter = adapter
                } else {
                    layoutEmptyState.visibility = View.VISIBLE
                    rvVehicles.visibility = View.GONE
                }
            }
        }
    }

    inner class VehicleAdapter(private val vehicles: List<VehicleModel>) : RecyclerView.Adapter<VehicleAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vehicle, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val vehicle = vehicles[position]
            holder.tvName.text = "${vehicle.brand} ${vehicle.model}"
            holder.tvNumber.text = vehicle.regNo

            // isVerified alone picks the label and its colours, so every unverified vehicle shows
            // as PENDING.
            if (vehicle.isVerified) {
                holder.tvStatus.text = "VERIFIED"
                holder.tvStatus.setTextColor(Color.parseColor("#10B981"))
                holder.tvStatus.setBackgroundColor(Color.parseColor("#E8F5E9"))
            } else {
                holder.tvStatus.text = "PENDING"
                holder.tvStatus.setTextColor(Color.parseColor("#F59E0B"))
                holder.tvStatus.setBackgroundColor(Color.parseColor("#FEF3C7"))
            }
        }

        override fun getItemCount(): Int = vehicles.size
        /**
         * The three TextViews are looked up once per row view, so binding only sets text and
         * colours.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvCarName)
            val tvNumber: TextView = view.findViewById(R.id.tvCarNumber)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        }
    }
}
