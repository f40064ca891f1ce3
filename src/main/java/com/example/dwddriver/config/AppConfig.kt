package com.example.dwddriver.config

import com.example.dwddriver.BuildConfig

/**
 * Central app configuration for the API base URL.
 */
object AppConfig {

    // Set to true to always use the live server, even in debug builds
    private const val USE_LIVE_API = true

    /**
     * Returns the base URL; both debug and release builds use the live server, unless the JVM
     * system property dwd.baseUrl points elsewhere (the stub backend on this machine).
     */
    val baseUrl: String
        get() = System.getProperty("dwd.baseUrl") ?: if (USE_LIVE_API || !BuildConfig.DEBUG) {
            "https://www.rideservice.example/"
        } else {
            "https://www.rideservice.example/"
        }
}
