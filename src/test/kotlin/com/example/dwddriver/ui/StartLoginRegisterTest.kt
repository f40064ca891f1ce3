/*
 * Covers the start screen's routing, phone sign-in with a one-time code, and driver registration.
 * The splash screen forwards to login, the dashboard or the profile form, depending on the session
 * and on whether the driver is registered. Sign-in goes through the phone check, a security dialog
 * and the code, which the test reads from the newest log line under its tag. Registration is
 * refused step by step until all fields and documents are given.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.example.dwddriver.AppTestBase
import com.example.dwddriver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Jobs 1-3: start, phone + OTP sign-in, registration. */
class StartLoginRegisterTest : AppTestBase() {

    private fun startSplash(): Intent {
        val splash = launch(SplashActivity::class.java)
        // 900 ms of main-looper time covers the splash delay, after which the next activity has
        // been started.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS)
        return nextStarted(splash)
    }

    @Test
    fun startWithoutSessionOpensLogin() {
        val next = startSplash()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        val login = launch(LoginActivity::class.java, next)
        assertNotNull(login.findViewById<EditText>(R.id.etPhone))
        assertEquals(View.GONE, login.findViewById<View>(R.id.llOtpSection).visibility)
    }

    @Test
    fun startWithSessionSyncsDeviceAndOpensDashboardOrCompleteProfile() {
        signedInDriver(phone = "9876543210", approved = true, serviceMode = 2)
        val next = startSplash()
        assertEquals(DriverDashboardActivity::class.java.name, next.component?.className)
        // An approved, registered driver reaches the dashboard with IS_ACTIVE true, and the
        // service mode and name are copied into the session.
        assertTrue(next.getBooleanExtra("IS_ACTIVE", false))
        assertEquals(2, session.serviceMode)
        assertEquals("Ravi Kumar", session.fullName)
        // Starting also records the device under the driver's phone number.
        assertNotNull("device synced", backend.devices["9876543210"])

        session.clearSession()
        signedInDriver(phone = "9000000002", registered = false)
        // A driver who has not registered is sent to CompleteProfileActivity instead.
        assertEquals(CompleteProfileActivity::class.java.name, startSplash().component?.className)
    }

    /** Phone, security dialog, the stand-in's SMS code; returns the login screen showing the OTP field. */
    private fun requestCode(phone: String): Pair<LoginActivity, String> {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.etPhone).setText(phone)
        login.findViewById<Button>(R.id.btnGetOtp).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Continue in the security dialog sends the code. The dialog closes and the OTP section
        // becomes visible.
        dialog.findViewById<Button>(R.id.btnContinue).performClick()
        waitUntil("code sent") { login.findViewById<View>(R.id.llOtpSection).visibility == View.VISIBLE }
        assertFalse(dialog.isShowing)
        // The code is the text after the last ": " in the newest log line under that tag.
        val code = ShadowLog.getLogsForTag("PhoneAuthStandIn").last().msg.substringAfterLast(": ")
        return login to code
    }

    private fun enterCode(login: LoginActivity, code: String) {
        login.findViewById<EditText>(R.id.etOtp).setText(code)
        login.findViewById<Button>(R.id.btnVerifyOtp).performClick()
    }

    @Test
    fun loginChecksPhoneAndCodeThenOpensCompleteProfileForNewDriver() {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.etPhone).setText("98765")
        login.findViewById<Button>(R.id.btnGetOtp).performClick()
        // A phone number of five digits fails the 10-digit check.
        assertEquals("Enter a valid 10-digit phone number", ShadowToast.getTextOfLatestToast())

        val (screen, code) = requestCode("9123456789")
        // The wrong code is chosen so that it always differs from the real one: 111111 when the
        // real one is 000000, otherwise 000000.
        enterCode(screen, if (code == "000000") "111111" else "000000")
        waitUntil("wrong code refused") { ShadowToast.getTextOfLatestToast() == "Invalid Firebase OTP State" }

        enterCode(screen, code)
        // A new phone number ends on the profile form, with the phone, the guid and the device all
        // recorded.
        val next = nextStarted(screen)
        assertEquals(CompleteProfileActivity::class.java.name, next.component?.className)
        assertEquals("9123456789", session.phone)
        assertEquals(backend.usersByPhone["9123456789"], session.userGuid)
        assertNotNull("device synced", backend.devices["9123456789"])
    }

    @Test
    fun loginOfRegisteredDriverOpensDashboard() {
        val guid = signedInDriver(phone = "9123456780", approved = true, serviceMode = 2)
        // The session is cleared, so the sign-in itself must restore the guid and the service
        // mode.
        session.clearSession()
        val (screen, code) = requestCode("9123456780")
        enterCode(screen, code)
        val next = nextStarted(screen)
        assertEquals(DriverDashboardActivity::class.java.name, next.component?.className)
        assertEquals(guid, session.userGuid)
        assertEquals(2, session.serviceMode)
    }

    @Test
    fun registrationChecksFieldsAndDocumentsThenUploadsAndOpensPendingDashboard() {
        val guid = signedInDriver(phone = "9000000003", registered = false)
        val form = launch(CompleteProfileActivity::class.java)
        val submit = form.findViewById<Button>(R.id.btnSubmitProfile)
        submit.performClick()
        // Submit checks run in order: the text fields, then the four mandatory documents, then RC
        // for a cab driver.
        assertEquals("Enter Name, City, 12-digit Aadhar & DL Number", ShadowToast.getTextOfLatestToast())

        form.findViewById<EditText>(R.id.etFullName).setText("Sita Devi")
        form.findViewById<EditText>(R.id.etAadharNumber).setText("123412341234")
        form.findViewById<EditText>(R.id.etDlNumber).setText("UP80 2020 0001")
        submit.performClick()
        assertEquals("Please upload all mandatory documents (Aadhaar + DL)", ShadowToast.getTextOfLatestToast())

        val rcButton = form.findViewById<Button>(R.id.btnRcPhoto)
        // The RC button appears only after the cab-driver option is picked.
        assertEquals(View.GONE, rcButton.visibility)
        form.findViewById<RadioButton>(R.id.rbCabDriver).performClick()
        assertEquals(View.VISIBLE, rcButton.visibility)

        for ((id, name) in listOf(R.id.btnAadharFront to "af", R.id.btnAadharBack to "ab", R.id.btnDlFront to "df", R.id.btnDlBack to "db")) {
            form.findViewById<Button>(id).performClick()
            answer(form, Intent().setData(imageUri("$name.jpg")))
        }
        submit.performClick()
        assertEquals("Please upload RC Photo for Cab Driver registration", ShadowToast.getTextOfLatestToast())

        rcButton.performClick()
        answer(form, Intent().setData(imageUri("rc.jpg")))
        submit.performClick()
        val next = nextStarted(form)
        assertEquals(DriverDashboardActivity::class.java.name, next.component?.className)
        // A new registration is not yet approved, so IS_ACTIVE is false and the dashboard shows
        // the pending state with both buttons disabled.
        assertFalse(next.getBooleanExtra("IS_ACTIVE", true))

        val driver = backend.drivers[guid]!!
        assertEquals("Sita Devi", driver.fullName)
        // Picking the cab-driver option gives the backend record service mode 2.
        assertEquals(2, driver.serviceMode)
        assertEquals(setOf("AadhaarFront", "AadhaarBack", "DlFront", "DlBack", "RcPhoto"), driver.documents.keys)

        val dashboard = launch(DriverDashboardActivity::class.java, next)
        waitUntil("pending state") { dashboard.findViewById<TextView>(R.id.tvStatus).text == "APPROVAL PENDING" }
        assertFalse(dashboard.findViewById<Button>(R.id.btnOnline).isEnabled)
        assertFalse(dashboard.findViewById<Button>(R.id.btnOffline).isEnabled)
    }
}
