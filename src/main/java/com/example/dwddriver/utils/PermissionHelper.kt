/*
 * Builds the list of runtime permissions the driver app depends on, checks it against what the
 * user has granted, and runs the request flow from an Activity. checkAllPermissions narrows the
 * list from getRequiredPermissions down to the missing entries. It then either runs the callback,
 * shows a rationale dialog, or asks the system directly, and results reach the Activity under
 * REQ_CODE_GENERAL. Background location and overlay access are not in the core list and are
 * handled by separate calls with their own dialogs. The object holds no state besides constants.
 */
package com.example.dwddriver.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {

    private const val TAG = "PERMISSION_HELPER"

    // Request codes
    const val REQ_CODE_GENERAL = 1001
    /**
     * The Activity's permission-result callback tells the flows apart by these codes: 1001 comes
     * from the core set, whether requested directly or from the rationale dialog, and 1002 comes
     * from the background-location request.
     */
    const val REQ_CODE_BACKGROUND = 1002

    // 1. Saari required permissions ki list
    fun getRequiredPermissions(): Array<String> {
        val permissions = mutableListOf<String>()

        // Fine location is always the first entry, so it is the first permission hasAllPermissions
        // checks.
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // Android 13+ (API 33) ke liye Notification Permission zaroori hai
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            Log.d(TAG, "Adding Post Notification Permission for API 33+")
        }

        // Android 14+ (API 34) specific foreground service permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
            Log.d(TAG, "Adding Foreground Service Location for API 34+")
        }

        return permissions.toTypedArray()
    }

    // 2. Saari required permissions granted hain ya nahi, check karne ke liye
    fun hasAllPermissions(context: Context): Boolean {
        // Stops at the first missing permission, so only that one is logged even if several are
        // missing.
        for (permission in getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Missing Permission: $permission")
                return false
            }
        }
        return true
    }

    // 3. Missing permissions request karne ke liye; sab granted hon toh onGranted chalta hai
    fun checkAllPermissions(activity: Activity, onGranted: () -> Unit) {
        // Only the missing permissions are requested, so calling this again after a partial grant
        // asks only for the rest.
        val permissionsToRequest = getRequiredPermissions().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }

        // onGranted runs only in this branch. After a request, the result arrives asynchronously,
        // so the caller has to handle it and call this method again to reach onGranted.
        if (permissionsToRequest.isEmpty()) {
            Log.d(TAG, "All core permissions already granted.")
            onGranted()
        } else {
            // Agar pehle deny ho chuka hai toh rationale dikhao
            if (permissionsToRequest.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
                showRationaleDialog(activity, permissionsToRequest.toTypedArray())
            } else {
                ActivityCompat.requestPermissions(activity, permissionsToRequest.toTypedArray(), REQ_CODE_GENERAL)
            }
        }
    }

    // 4. Background Location (Always Allow) check karne ke liye separate function
    fun checkBackgroundLocation(activity: Activity) {
        // Below API 29 there is no separate background-location permission, so the method does
        // nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasBackground = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

            // The dialog cannot be dismissed by tapping outside it. Cancel closes it without any
            // request, and only the positive button triggers the REQ_CODE_BACKGROUND request.
            if (!hasBackground) {
                AlertDialog.Builder(activity)
                        .setTitle("Background Location Needed")
                        .setMessage("App ko band karne par bhi tracking chalti rahe, iske liye 'Allow all the time' option select karein.")
                        .setCancelable(false)
                        .setPositiveButton("Settings Mein Jayein") { _, _ ->
                            requestBackgroundPermission(activity)
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
            }
        }
    }

    /**
     * Repeats the API 29 check so the background permission is only ever requested where it
     * exists.
     */
    private fun requestBackgroundPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    REQ_CODE_BACKGROUND
            )
        }
    }

    // 5. Overlay Permission (Popup ke liye)
    fun checkOverlayPermission(activity: Activity): Boolean {
        // Returns the state at the time of the call, so false stays false even if the user grants
        // access from the settings screen. The caller has to check again afterwards to see the new
        // state.
        return if (!Settings.canDrawOverlays(activity)) {
            AlertDialog.Builder(activity)
                    .setTitle("Overlay Permission")
                    .setMessage("Baki apps ke upar floating notification dikhane ke liye overlay permission on karein.")
                    .setPositiveButton("On Karein") { _, _ ->
                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
                        activity.startActivity(intent)
                    }
                    .show()
            false
        } else {
            true
        }
    }

    // 6. Settings App Info par le jane ke liye
    fun openAppSettings(activity: Activity) {
        // Opens this app's system details screen, addressed by a "package" URI built from the
        // Activity's package name.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        activity.startActivity(intent)
    }

    /**
     * Grant re-requests exactly the array passed in under REQ_CODE_GENERAL, and Exit App finishes
     * this Activity together with the ones below it in the task. Because the dialog is not
     * cancelable, one of the two buttons must be pressed.
     */
    private fun showRationaleDialog(activity: Activity, permissions: Array<String>) {
        AlertDialog.Builder(activity)
                .setTitle("Permissions Required")
                .setMessage("Booking lene aur GPS tracking ke liye location aur notification permissions zaroori hain.")
                .setPositiveButton("Grant") { _, _ ->
                    ActivityCompat.requestPermissions(activity, permissions, REQ_CODE_GENERAL)
                }
                .setNegativeButton("Exit App") { _, _ ->
                    activity.finishAffinity()
                }
                .setCancelable(false)
                .show()
    }
}
