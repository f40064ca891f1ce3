/*
 * Shows a fixed list of BookingModel rows in a RecyclerView. onCreateViewHolder inflates
 * item_booking, VH looks up its three text views once per row view, and onBindViewHolder fills
 * them from the booking at that position and sets a click listener that passes the booking to
 * onClick.
 */
package com.example.dwddriver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dwddriver.R
import com.example.dwddriver.models.BookingModel

/**
 * Rows of the bookings open to the driver; a tap hands the booking on.
 */
class BookingAdapter(
    private val list: List<BookingModel>,
    private val onClick: (BookingModel) -> Unit
) : RecyclerView.Adapter<BookingAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_booking, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The list is never replaced after construction, so positions index straight into it.
        val booking = list[position]
        holder.tvBookingId.text = "Booking #${booking.bookingId}  ${booking.pickupDateTime}"
        holder.tvPickup.text = "Pickup: ${booking.pickupAddress}"
        holder.tvDrop.text = "Drop: ${booking.dropAddress}"
        // The listener captures this booking, so when a row view is recycled the new bind replaces
        // it with the new booking.
        holder.itemView.setOnClickListener { onClick(booking) }
    }

    override fun getItemCount(): Int = list.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvBookingId: TextView = view.findViewById(R.id.tvBookingId)
        val tvPickup: TextView = view.findViewById(R.id.txtPickup)
        val tvDrop: TextView = view.findViewById(R.id.txtDrop)
    }
}
