package com.example.dwddriver.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.utils.SessionManager

/**
 * Common base of the app's screens: the shared session and the driver check that follows a
 * successful sign-in or device sync.
 */
open class BaseActivity : AppCompatActivity() {

    // Screens read the session both as a property and through getSession()
    val session: SessionManager
        @JvmName("sessionManager") get() = getSession()

    fun getSession(): SessionManager = SessionManager.getInstance(this)

    /**
     * Saves the user, asks the server about the driver and opens the Dashboard for a registered
     * driver, or Complete Profile when the server has no profile for this user.
     */
    fun validateDriverAndNavigate(driverApi: DriverApi, session: SessionManager, userGuid: String, phone: String, onDone: () -> Unit) {
        session.saveUser(userGuid, phone)
        driverApi.validateDriver(userGuid) { success, isActive, isAvailable, fullName, serviceMode ->
            runOnUiThread {
                val intent = if (success) {
                    session.saveServiceMode(serviceMode)
                    session.saveFullName(fullName)
                    session.setIsOnline(isAvailable)
                    Intent(this, DriverDashboardActivity::class.java).putExtra("IS_ACTIVE", isActive)
                } else {
                    Intent(this, CompleteProfileActivity::class.java)
                }
                // The cleared task keeps Back from returning to the sign-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                onDone()
                startActivity(intent)
                finish()
            }
        }
    }
}
