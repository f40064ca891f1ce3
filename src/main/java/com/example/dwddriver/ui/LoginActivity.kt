/*
 * Drives phone-number sign-in for drivers. A valid stored session skips straight to
 * SplashActivity. Otherwise the user enters a number and confirms a security dialog, and the
 * activity then reports device details to the backend and starts Firebase phone verification.
 * Firebase either completes on its own or sends a code that the user types in, and both paths meet
 * in verifyWithFirebaseCredential, which signs in, fetches a fresh ID token and hands it to
 * verifyWithBackend. On backend success the returned user id and service mode are stored, and
 * navigation passes to validateDriverAndNavigate, while verificationRunning blocks a second
 * sign-in attempt while one is in flight.
 */
package com.example.dwddriver.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.example.dwddriver.R
import com.example.dwddriver.network.AuthApi
import com.example.dwddriver.network.DriverApi
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    private lateinit var etPhone: EditText
    private lateinit var btnGetOtp: Button
    private lateinit var llOtpSection: LinearLayout
    private lateinit var etOtp: EditText
    private lateinit var btnVerifyOtp: Button
    private lateinit var progressBar: ProgressBar

    private lateinit var authApi: AuthApi
    private lateinit var driverApi: DriverApi
    private lateinit var firebaseAuth: FirebaseAuth

    // Phone verification state
    private var verificationId: String = ""
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Filled in onCreate from ANDROID_ID, or "UnknownDriverID" when that is null, and sent with
     * both the login and the verifyOtp backend calls.
     */
    private var deviceId: String = ""
    /**
     * These three device descriptors are fixed for the activity's lifetime and go to the backend
     * alongside deviceId.
     */
    private val osVersion = "Android ${Build.VERSION.RELEASE}"
    private val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
    private val appVersion = "1.0"
    /**
     * Kept as a field so the phone-auth callbacks can dismiss the dialog once Firebase answers.
     */
    private var securityDialog: AlertDialog? = null

    // Prevent double verification trigger
    private var verificationRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        authApi = AuthApi()
        driverApi = DriverApi()
        firebaseAuth = FirebaseAuth.getInstance()

        // Clear any existing Firebase session on start
        try { firebaseAuth.signOut() } catch (e: Exception) {
            Log.e("LoginActivity", "Cold signout error: ${e.localizedMessage}")
        }

        // The check runs before setContentView, so on this path the view fields are never
        // initialised, and nothing below runs because of the return. The new-task and clear-task
        // flags keep this login screen off the back stack.
        if (getSession().isSessionValid) {
            val intent = Intent(this, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "UnknownDriverID"

        etPhone = findViewById(R.id.etPhone)
        btnGetOtp = findViewById(R.id.btnGetOtp)
        llOtpSection = findViewById(R.id.llOtpSection)
        etOtp = findViewById(R.id.etOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)
        progressBar = findViewById(R.id.progressBar)

        btnGetOtp.setOnClickListener {
            val phoneNumber = etPhone.text.toString().trim()
            // Only a minimum length of 10 characters is enforced here; the +91 prefix is added
            // later in handleDriverLoginFlow.
            if (phoneNumber.length < 10) {
                Toast.makeText(this, "Enter a valid 10-digit phone number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showSecurityVerificationDialog(phoneNumber)
        }

        btnVerifyOtp.setOnClickListener {
            val otp = etOtp.text.toString().trim()
            if (otp.length < 4) {
                Toast.makeText(this, "Enter valid OTP", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A blank id means onCodeSent has not yet delivered one, so the screen returns to
            // phone entry instead of building a credential.
            if (verificationId.isBlank()) {
                Toast.makeText(this, "OTP session expired. Please request OTP again.", Toast.LENGTH_LONG).show()
                resetDriverOtpLayoutState()
                return@setOnClickListener
            }
            // Ignores taps while a sign-in is already in progress.
            if (verificationRunning) return@setOnClickListener
            
            // Combines the id stored by onCodeSent with the typed code.
            val credential = PhoneAuthProvider.getCredential(verificationId, otp)
            verifyWithFirebaseCredential(credential)
        }
    }

    /**
     * Returns the screen to phone entry and clears the in-flight flag, but leaves verificationId
     * as it is.
     */
    private fun resetDriverOtpLayoutState() {
        llOtpSection.visibility = View.GONE
        btnGetOtp.visibility = View.VISIBLE
        etPhone.isEnabled = true
        etOtp.text.clear()
        verificationRunning = false
    }

    /**
     * The dialog cannot be cancelled by the user, so it closes only when a phone-auth callback
     * dismisses it. Continue disables itself so the login flow starts once per dialog.
     */
    private fun showSecurityVerificationDialog(phoneNumber: String) {
        if (isFinishing || isDestroyed) return

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_security_verification, null)
        val btnContinue = dialogView.findViewById<Button>(R.id.btnContinue)
        val progress = dialogView.findViewById<ProgressBar>(R.id.progressBarVerify)

        securityDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        btnContinue.setOnClickListener {
            btnContinue.isEnabled = false
            progress.visibility = View.VISIBLE
            handleDriverLoginFlow(phoneNumber)
        }

        securityDialog?.show()
        securityDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * The backend login call is fired without waiting for its result, which is only logged, and
     * Firebase verification starts at once.
     */
    private fun handleDriverLoginFlow(phoneNumber: String) {
        showLoading(true)

        // Step 1: Register device data with the backend
        authApi.login(phoneNumber, deviceId, deviceName, osVersion, appVersion) { success, _, message ->
            Log.d("Driver_Auth_Sync", "Sync trace performance status: $success, Message: $message")
        }

        // Step 2: Start Firebase phone verification
        val e164Phone = if (phoneNumber.startsWith("+91")) phoneNumber else "+91$phoneNumber"

        // For example, "9876543210" becomes "+919876543210", while an entry that already starts
        // with "+91" is passed unchanged. The result feeds into a 60-second verification timeout.
        val options = PhoneAuthOptions.newBuilder(firebaseAuth)
            .setPhoneNumber(e164Phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(callbacks)
            .build()
            
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Each callback returns early if the activity is finishing or destroyed, so views are never
     * touched after teardown.
     */
    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Fires when Firebase gets a credential without the user typing a code, and it takes the
        // same sign-in path as a manually entered OTP.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            if (isFinishing || isDestroyed) return
            securityDialog?.dismiss()
            verifyWithFirebaseCredential(credential)
        }

        // Closes the dialog and clears loading and the in-flight flag, so Get OTP becomes usable
        // again.
        override fun onVerificationFailed(e: FirebaseException) {
            if (isFinishing || isDestroyed) return
            showLoading(false)
            securityDialog?.dismiss()
            verificationRunning = false
            
            Log.e("DriverFirebaseOTP", "Auth Failed System Exception Trace", e)
            Toast.makeText(this@LoginActivity, "Verification Failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }

        // The id stored here is what the Verify button later needs, and the phone field is locked
        // so the number cannot change mid-session.
        override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
            if (isFinishing || isDestroyed) return
            showLoading(false)
            securityDialog?.dismiss()

            verificationId = id
            resendToken = token

            llOtpSection.visibility = View.VISIBLE
            btnGetOtp.visibility = View.GONE
            etPhone.isEnabled = false

            Toast.makeText(this@LoginActivity, "OTP Sent via Firebase", Toast.LENGTH_SHORT).show()
        }
        
        // Only refreshes the id; the OTP section stays visible, so manual entry still works after
        // the timeout.
        override fun onCodeAutoRetrievalTimeOut(id: String) {
            if (isFinishing || isDestroyed) return
            verificationId = id
        }
    }

    /**
     * The flag is set before any async work, which makes a second call from auto-verification or a
     * button tap a no-op. Sign-in, then the forced token refresh from getIdToken(true), then
     * verifyWithBackend run strictly in that order.
     */
    private fun verifyWithFirebaseCredential(credential: PhoneAuthCredential) {
        if (verificationRunning) return
        verificationRunning = true
        showLoading(true)

        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (isFinishing || isDestroyed) return@addOnCompleteListener
            if (task.isSuccessful) {
                val user = task.result?.user
                // This listener is not bound to the activity, so it checks isFinishing and
                // isDestroyed itself before touching the UI.
                user?.getIdToken(true)?.addOnCompleteListener { tokenTask ->
                    if (isFinishing || isDestroyed) return@addOnCompleteListener
                    if (tokenTask.isSuccessful) {
                        // A null token is mapped to an empty string so the single blank check
                        // below covers both cases.
                        val firebaseToken = tokenTask.result?.token ?: ""
                        if (firebaseToken.isBlank()) {
                            showLoading(false)
                            verificationRunning = false
                            Toast.makeText(this@LoginActivity, "Security Token Generation Interrupted", Toast.LENGTH_LONG).show()
                            return@addOnCompleteListener
                        }
                        verifyWithBackend(firebaseToken)
                    } else {
                        showLoading(false)
                        verificationRunning = false
                        Toast.makeText(this@LoginActivity, "Token Context Error", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                showLoading(false)
                verificationRunning = false
                Toast.makeText(this@LoginActivity, "Invalid Firebase OTP State", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The phone is re-read from the input field as typed, without the +91 prefix. The reply is
     * moved to the UI thread before any view is touched, and the flag is cleared before branching.
     */
    private fun verifyWithBackend(firebaseToken: String) {
        val phone = etPhone.text.toString().trim()
        authApi.verifyOtp(phone, deviceId, firebaseToken, osVersion, deviceName, appVersion) { success, responseJson, errorMsg ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                verificationRunning = false
                if (success && responseJson != null) {
                    processDriverSuccessRoute(responseJson, phone)
                } else {
                    showLoading(false)
                    Toast.makeText(this@LoginActivity, errorMsg ?: "Verification Refused by Gateway", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun processDriverSuccessRoute(json: JSONObject, mobile: String) {
        // The lowercase key is tried first; for example {"UserId":"abc"} with no "userId" yields
        // "abc".
        val userGuid = json.optString("userId", json.optString("UserId", ""))

        if (userGuid.isEmpty()) {
            showLoading(false)
            Toast.makeText(this, "Driver Guid parameters not received", Toast.LENGTH_LONG).show()
            return
        }

        // serviceMode is read from json.data when present
        val dataNode = json.optJSONObject("data")
        // For example, {"data":{"serviceMode":2}} gives 2, and {"serviceMode":3} with no data node
        // gives 3. If data is present but lacks serviceMode, the result is 1 and the top level is
        // not consulted.
        val serviceMode = dataNode?.optInt("serviceMode", 1)
            ?: json.optInt("serviceMode", 1)  // fallback to the top level
        getSession().saveServiceMode(serviceMode)

        Toast.makeText(this, "OTP Verified Successfully!", Toast.LENGTH_SHORT).show()
        // The loading indicator stays on until validateDriverAndNavigate invokes this callback.
        validateDriverAndNavigate(driverApi, getSession(), userGuid, mobile) { showLoading(false) }
    }

    /**
     * Toggles the spinner, both buttons and the OTP field together, but leaves the phone field
     * alone.
     */
    private fun showLoading(show: Boolean) {
        if (isFinishing || isDestroyed) return
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnGetOtp.isEnabled = !show
        btnVerifyOtp.isEnabled = !show
        etOtp.isEnabled = !show
    }
}
