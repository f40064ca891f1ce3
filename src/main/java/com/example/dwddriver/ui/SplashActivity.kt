/*
 * Shows a splash screen for 800 ms, then decides where the driver goes. startAppFlow checks the
 * local session along with its phone and userGuid, re-registers the device through AuthApi.login,
 * and on success hands off to validateDriverAndNavigate; every failure routes to LoginActivity.
 * isNavigated allows only one navigation, and onDestroy clears the shared main-thread handler so
 * the delayed start cannot fire after the screen is gone.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.example.dwddriver.R
import com.example.dwddriver.network.AuthApi
import com.example.dwddriver.network.DriverApi

class SplashActivity : BaseActivity() {

    private lateinit var authApi: AuthApi
    private lateinit var driverApi: DriverApi

    /**
     * Set by whichever path navigates first. goToLogin and the success branch both check it, so a
     * second handover is ignored.
     */
    private var isNavigated = false
    /**
     * Bound to the main looper, so the delayed start runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Device descriptors sent with the login request
    private var deviceId = ""
    private val osVersion = "Android ${Build.VERSION.RELEASE}"
    private val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
    private val appVersion = "1.0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        authApi = AuthApi()
        driverApi = DriverApi()

        // Android ID, with a fallback when it is unavailable
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // ANDROID_ID can be null, and the placeholder keeps the login call from receiving a null
        // device id.
        deviceId = androidId ?: "UnknownDriverID"

        // The isFinishing and isDestroyed check stops the flow if the user left during the delay.
        handler.postDelayed({
            if (!isFinishing && !isDestroyed) {
                startAppFlow()
            }
        }, 800)
    }

    private fun startAppFlow() {
        Log.d("SPLASH_FLOW", "Splash validation routing triggered.")

        // 1. Local session check first
        if (!getSession().isSessionValid()) {
            // Returns straight away so that no login call is made without a valid session.
            goToLogin("Session State Invalid - Redirecting to Auth Screen")
            return
        }

        val phone = getSession().getPhone()
        val userGuid = getSession().getUserGuid()

        // Blank values count as missing, so a session that is valid but has an empty phone or
        // userGuid still goes to login.
        if (phone.isBlank() || userGuid.isBlank()) {
            goToLogin("Driver Session Parameters Missing Corrupted")
            return
        }

        // 2. Re-sync the device with the backend
        authApi.login(phone, deviceId, deviceName, osVersion, appVersion) { isSuccess, _, message ->

            // Skip if the activity is going away
            if (isFinishing || isDestroyed) return@login

            // The login callback may arrive off the main thread, so the navigation and the
            // isNavigated update happen on the UI thread.
            runOnUiThread {
                Log.d("SPLASH_FLOW", "Backend background device sync status: $isSuccess, Message: $message")

                if (isSuccess) {
                    // The flag is set before validation starts, so a later goToLogin call becomes
                    // a no-op.
                    if (!isNavigated) {
                        isNavigated = true
                        // Validate the driver, then navigate
                        validateDriverAndNavigate(driverApi, getSession(), userGuid, phone) { }
                    }
                } else {
                    // Uses a fixed reason when the server sends no message.
                    val errorReason = message ?: "Device Handshake Dropped by Server Gateway"
                    goToLogin("Auth Session Invalidated: $errorReason")
                }
            }
        }
    }

    private fun goToLogin(reason: String) {
        if (isNavigated) return
        isNavigated = true
        Log.d("SPLASH_FLOW", "Navigation Handover Execution: $reason")
        val intent = Intent(this, LoginActivity::class.java).apply {
            // Clears the task so that Back from the login screen cannot return to the splash
            // screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    // Cancel pending handler callbacks
    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, including the delayed startAppFlow.
        handler.removeCallbacksAndMessages(null)
    }
}
