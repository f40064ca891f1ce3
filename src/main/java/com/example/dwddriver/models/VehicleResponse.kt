/*
 * Immutable record of one vehicle's id, brand, model, regNo and verified flag.
 */
package com.example.dwddriver.models

data class VehicleResponse(
    val id: Int,
    val brand: String,
    val model: String,
    val regNo: String,
    val isVerified: Boolean
)
