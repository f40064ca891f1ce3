/*
 * Shows earnings-history rows built from raw JSONObject rows, with a list that can be swapped
 * later. updateList replaces the whole list and redraws every row. onBindViewHolder reads each row
 * with defaults, so missing keys never throw, and a tap reports only the booking id.
 */
package com.example.dwddriver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dwddriver.R
import org.json.JSONObject
import java.util.Locale

/**
 * Rows of the earnings history; a tap reports the row's booking id.
 */
class HistoryAdapter(
    private var list: List<JSONObject>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    /**
     * notifyDataSetChanged redraws every row, so any list, including an empty one, can be swapped
     * in.
     */
    fun updateList(newList: List<JSONObject>) {
        list = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_bill_history, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = list[position]
        // A row without bookingId shows "Booking #0", and a tap on it reports 0.
        val bookingId = row.optInt("bookingId", 0)
        holder.tvBookingId.text = "Booking #$bookingId"
        holder.tvDate.text = row.optString("tripDate", "")
        // Locale.US keeps a dot as the decimal separator: 430 shows as "₹430.00". A missing or
        // non-numeric finalAmount shows "₹0.00".
        holder.tvAmount.text = String.format(Locale.US, "₹%.2f", row.optDouble("finalAmount", 0.0))
        holder.itemView.setOnClickListener { onClick(bookingId) }
    }

    override fun getItemCount(): Int = list.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvBookingId: TextView = view.findViewById(R.id.tvHistoryBookingId)
        val tvDate: TextView = view.findViewById(R.id.tvHistoryDate)
        val tvAmount: TextView = view.findViewById(R.id.tvHistoryAmount)
    }
}
