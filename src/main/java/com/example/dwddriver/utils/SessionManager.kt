/*
 * Keeps the signed-in driver's identity, name, photo, online flag, service mode, active booking
 * and running trip distance in a private SharedPreferences file. getInstance lazily creates one
 * instance per process from the application context. Every setter writes asynchronously with
 * apply, and every getter falls back to a default (empty string, false, 1, 0 or 0f) when its key
 * is absent. The property block at the end exposes the same getters under distinct JVM names.
 */
package com.example.dwddriver.utils

import android.content.Context
import android.content.SharedPreferences

class SessionManager private constructor(context: Context) {

    /**
     * Using the application context means the singleton never keeps an Activity alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("DriverSession", Context.MODE_PRIVATE)

    companion object {
        // Double-checked locking: Volatile makes the assigned instance visible to all threads, and
        // the second null check inside synchronized stops two racing callers from each building an
        // instance.
        @Volatile private var instance: SessionManager? = null
        fun getInstance(context: Context): SessionManager =
            instance ?: synchronized(this) {
                instance ?: SessionManager(context.applicationContext).also { instance = it }
            }

        // Preference keys
        private const val KEY_USER_GUID            = "user_guid"
        private const val KEY_PHONE                = "phone"
        private const val KEY_FULL_NAME            = "fullName"
        private const val KEY_IS_ONLINE            = "is_online"
        private const val KEY_PROFILE_IMAGE        = "profile_image"
        private const val KEY_SERVICE_MODE         = "SERVICE_MODE"
        private const val KEY_ACTIVE_BOOKING_ID    = "active_booking_id"
        private const val KEY_RUNNING_DISTANCE_KM  = "running_distance_km"
    }

    fun saveUser(userGuid: String, phone: String) {
        // Both values go into one edit, so they are written together.
        prefs.edit()
            .putString(KEY_USER_GUID, userGuid)
            .putString(KEY_PHONE, phone)
            .apply()
    }

    /**
     * The elvis fallback turns a null from getString into an empty string, so callers never see
     * null.
     */
    fun getUserGuid(): String = prefs.getString(KEY_USER_GUID, "") ?: ""
    fun getPhone(): String = prefs.getString(KEY_PHONE, "") ?: ""

    fun saveFullName(name: String) {
        prefs.edit().putString(KEY_FULL_NAME, name).apply()
    }

    fun getFullName(): String = prefs.getString(KEY_FULL_NAME, "") ?: ""

    fun setIsOnline(isOnline: Boolean) {
        prefs.edit().putBoolean(KEY_IS_ONLINE, isOnline).apply()
    }

    fun isOnline(): Boolean = prefs.getBoolean(KEY_IS_ONLINE, false)

    fun saveProfileImage(url: String) {
        prefs.edit().putString(KEY_PROFILE_IMAGE, url).apply()
    }

    fun getProfileImage(): String = prefs.getString(KEY_PROFILE_IMAGE, "") ?: ""

    // Default service mode 1 hai
    fun saveServiceMode(mode: Int) {
        prefs.edit().putInt(KEY_SERVICE_MODE, mode).apply()
    }

    /**
     * Returns 1 when no mode was ever saved, and also after clearSession.
     */
    fun getServiceMode(): Int = prefs.getInt(KEY_SERVICE_MODE, 1)

    fun saveActiveBookingId(bookingId: Int) {
        prefs.edit().putInt(KEY_ACTIVE_BOOKING_ID, bookingId).apply()
    }

    /**
     * Returns 0 both when no booking was saved and after clearActiveBookingId removes the key.
     */
    fun getActiveBookingId(): Int = prefs.getInt(KEY_ACTIVE_BOOKING_ID, 0)

    fun clearActiveBookingId() {
        prefs.edit().remove(KEY_ACTIVE_BOOKING_ID).apply()
    }

    fun saveRunningDistanceKm(km: Float) {
        prefs.edit().putFloat(KEY_RUNNING_DISTANCE_KM, km).apply()
    }

    fun getRunningDistanceKm(): Float = prefs.getFloat(KEY_RUNNING_DISTANCE_KM, 0f)

    fun clearRunningDistanceKm() {
        prefs.edit().remove(KEY_RUNNING_DISTANCE_KM).apply()
    }

    /**
     * isLoggedIn needs only the guid, while isSessionValid also needs a phone. With a guid saved
     * but an empty phone, the first returns true and the second returns false.
     */
    fun isLoggedIn(): Boolean = getUserGuid().isNotEmpty()
    fun isSessionValid() = getUserGuid().isNotEmpty() && getPhone().isNotEmpty()
    /**
     * Removes every key, including booking, distance and service mode, so those read back as 0, 0f
     * and 1.
     */
    fun clearSession() { prefs.edit().clear().apply() }

    // Property forms of the getters above, for the screens that read them as properties
    val userGuid: String @JvmName("userGuidValue") get() = getUserGuid()
    val phone: String @JvmName("phoneValue") get() = getPhone()
    val fullName: String @JvmName("fullNameValue") get() = getFullName()
    val isOnline: Boolean @JvmName("isOnlineValue") get() = isOnline()
    val profileImage: String @JvmName("profileImageValue") get() = getProfileImage()
    val serviceMode: Int @JvmName("serviceModeValue") get() = getServiceMode()
    val runningDistanceKm: Float @JvmName("runningDistanceKmValue") get() = getRunningDistanceKm()
    val isSessionValid: Boolean @JvmName("isSessionValidValue") get() = isSessionValid()
}
