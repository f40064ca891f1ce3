/*
 * Immutable record of one booking's customer, addresses, pickup time and coordinates, status and
 * service mode.
 */
package com.example.dwddriver.models

/**
 * Only the customer name and phone may be null.
 */
data class BookingModel(
    val bookingId: Int,
    val customerName: String?,
    val customerPhone: String?,
    val pickupAddress: String,
    val dropAddress: String,
    val pickupDateTime: String,
    val status: String,
    val pickupLat: Double,
    val pickupLng: Double,
    val serviceMode: String
)
