package com.example.dwddriver.ui.vehicles

// Data class to hold vehicle info
data class VehicleModel(
    val id: Int,
    val brand: String,
    val model: String,
    val regNo: String,
    val isVerified: Boolean
)
