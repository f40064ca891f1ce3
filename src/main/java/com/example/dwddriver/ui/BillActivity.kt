/*
 * Shows a trip bill that arrives as a JSON string in the "BILL_DATA" intent extra. onCreate binds
 * the views first, then parses the extra and hands the JSONObject to populateBillData, which
 * formats each amount into its TextView. If the extra is absent or cannot be parsed, an error text
 * or a toast is shown instead. Both the Done button and the back key go through goToDashboard,
 * which clears the task so the bill cannot be reached again.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.example.dwddriver.R
import org.json.JSONObject
import java.util.Locale

class BillActivity : BaseActivity() {

    // UI View variables
    private lateinit var tvFinalAmount: TextView
    private lateinit var tvBookingId: TextView
    private lateinit var tvTotalDistance: TextView
    private lateinit var tvBaseFare: TextView
    private lateinit var tvExtraKm: TextView
    private lateinit var tvNightCharge: TextView
    private lateinit var tvTollParking: TextView
    private lateinit var btnDone: Button
    private lateinit var tvPaymentMode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill)

        // This must run before either branch below, because both write to lateinit views and would
        // throw UninitializedPropertyAccessException otherwise.
        initViews()

        // 1. Get calculated bill data passed in the intent
        val billJsonString = intent.getStringExtra("BILL_DATA")

        // A null and an empty extra both land here, and the fare fields are then left unset.
        if (billJsonString.isNullOrEmpty()) {
            Log.e("BILL_ERROR", "Data Missing")
            tvBookingId.text = "Error: Bill Not Found"
        } else {
            // Only the JSONObject constructor is expected to throw here, since populateBillData
            // reads with opt getters that fall back to defaults; on failure the activity stays
            // open with only a toast.
            try {
                // 2. Parse JSON String to Local Object
                val billJson = JSONObject(billJsonString)
                populateBillData(billJson)
            } catch (e: Exception) {
                Log.e("BILL_ERROR", "JSON Error: ${e.message}")
                Toast.makeText(this, "Error reading bill data", Toast.LENGTH_SHORT).show()
            }
        }

        // 3. Go Home Button Listener
        btnDone.setOnClickListener {
            goToDashboard()
        }
    }

    private fun initViews() {
        tvFinalAmount = findViewById(R.id.tvBillGrandTotal)
        tvBookingId = findViewById(R.id.tvBillBookingId)
        tvTotalDistance = findViewById(R.id.tvBillTotalDistance)

        tvBaseFare = findViewById(R.id.tvBillBaseFare)
        tvExtraKm = findViewById(R.id.tvBillExtraKm)
        tvNightCharge = findViewById(R.id.tvBillNightCharge)
        tvTollParking = findViewById(R.id.tvBillTollParking)
        tvPaymentMode = findViewById(R.id.tvPaymentMode)

        btnDone = findViewById(R.id.btnCollectCashAndHome)
    }

    /**
     * Missing keys take their defaults, so a bill holding only bookingId shows ₹0.00 for every
     * amount, 0.0 KM and "Payment: CASH".
     */
    private fun populateBillData(bill: JSONObject) {
        // A missing or non-numeric bookingId gives 0, which is shown as "#0".
        val bookingId = bill.optInt("bookingId", 0)
        val finalAmount = bill.optDouble("finalAmount", 0.0)
        val totalDist = bill.optDouble("totalDistance", 0.0)

        // Fare breakdown
        val baseFare = bill.optDouble("baseFare", 0.0)
        val extraKm = bill.optDouble("extraKmCharge", 0.0)
        val nightCharge = bill.optDouble("nightCharge", 0.0)
        val toll = bill.optDouble("toll", 0.0)
        val parking = bill.optDouble("parking", 0.0)
        val paymentMode = bill.optString("paymentMode", "CASH")

        // 3. Update UI with formatted values
        tvBookingId.text = "Booking ID: #$bookingId"
        // Locale.US keeps '.' as the decimal mark on any device locale, and %.2f adds no grouping,
        // so 1234.5 becomes "₹1234.50".
        tvFinalAmount.text = String.format(Locale.US, "₹%.2f", finalAmount)
        // One decimal place rounds the distance, for example 12.46 shows as "12.5 KM".
        tvTotalDistance.text = String.format(Locale.US, "%.1f KM", totalDist)

        tvBaseFare.text = String.format(Locale.US, "₹%.2f", baseFare)
        tvExtraKm.text = String.format(Locale.US, "₹%.2f", extraKm)
        tvNightCharge.text = String.format(Locale.US, "₹%.2f", nightCharge)

        // Toll and parking are shown as one combined amount
        val combinedToll = toll + parking
        // For example, a toll of 50.0 and parking of 20.0 show as "₹70.00".
        tvTollParking.text = String.format(Locale.US, "₹%.2f", combinedToll)
        tvPaymentMode.text = "Payment: $paymentMode"
    }

    private fun goToDashboard() {
        val intent = Intent(this, DriverDashboardActivity::class.java)
        // These two flags drop this bill and every earlier screen from the task, so back pressed
        // on the dashboard cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so back never just pops this screen; it always takes the same
        // cleared-task route as btnDone.
        goToDashboard()
    }
}
