/*
 * Tests the profile screen, the open-bookings list with its detail and accept flow, the vehicle
 * list with adding a vehicle, and the reset-device screen, all against the test backend. Each test
 * first signs a driver in. It then launches screens, drives them with taps and text, and checks
 * both the views and the backend records. Picked images are answered with a content Uri from
 * imageUri. The bytes the backend later serves are compared with the picked file.
 */
package com.example.dwddriver.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dwddriver.AppTestBase
import com.example.dwddriver.R
import com.example.dwddriver.ui.vehicles.AddVehicleActivity
import com.example.dwddriver.ui.vehicles.MyVehiclesActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 11-14: profile, bookings list and detail, vehicles, reset device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileBookingsVehiclesTest : AppTestBase() {

    @Test
    fun profileLoadsChecksUpdatesAndUploadsTheImage() {
        val guid = signedInDriver(approved = true)
        val screen = launch(ProfileActivity::class.java)
        val name = screen.findViewById<EditText>(R.id.etProfileName)
        val city = screen.findViewById<EditText>(R.id.etProfileCity)
        // Loading is asynchronous, so the test waits until the name field has been filled from the
        // backend.
        waitUntil("profile loaded") { name.text.toString() == "Ravi Kumar" }
        assertEquals("Agra", city.text.toString())
        assertEquals("9876543210", screen.findViewById<EditText>(R.id.etPhone).text.toString())

        screen.findViewById<View>(R.id.btnPickImage).performClick()
        val picked = imageUri("selfie.jpg")
        // answer hands the picked image back to the screen as the result of the pick it started.
        answer(screen, Intent().setData(picked))
        waitUntil("image uploaded") { ShadowToast.getTextOfLatestToast() == "Image uploaded" }
        val path = backend.drivers[guid]!!.profileImage
        assertEquals(path, session.profileImage)
        val served = OkHttpClient().newCall(Request.Builder().url(baseUrl.removeSuffix("/") + path).build()).execute().use { it.body!!.bytes() }
        // The file the backend serves at the stored path must match the picked image byte for
        // byte.
        assertArrayEquals(app.contentResolver.openInputStream(picked)!!.use { it.readBytes() }, served)

        val update = screen.findViewById<Button>(R.id.btnUpdateProfile)
        // A name of a single space counts as empty, so the check looks at trimmed text.
        name.setText(" ")
        update.performClick()
        assertEquals("Full name cannot be empty", name.error)
        name.setText("Ravi K. Sharma")
        city.setText("")
        update.performClick()
        assertEquals("Please enter your city", city.error)
        city.setText("Mathura")
        screen.findViewById<EditText>(R.id.etProfileAddress).setText("12 Station Road")
        // With every field valid, the update is saved and the screen finishes. The session's name
        // then follows the backend.
        update.performClick()
        waitUntil("saved and closed") { screen.isFinishing }
        val driver = backend.drivers[guid]!!
        assertEquals(listOf("Ravi K. Sharma", "Mathura", "12 Station Road"), listOf(driver.fullName, driver.city, driver.address))
        assertEquals("Ravi K. Sharma", session.fullName)
    }

    /**
     * These bookings carry only addresses and a service mode, which is enough for the list and the
     * detail screen.
     */
    private fun booking(serviceMode: Int) = admin("create-booking", JSONObject().put("pickupAddress", "Pickup $serviceMode")
        .put("dropAddress", "Drop $serviceMode").put("serviceMode", serviceMode)).getInt("bookingId")

    @Test
    fun bookingsListDetailAndAccept() {
        val me = signedInDriver(approved = true, serviceMode = 1)
        val dashboard = launch(DriverDashboardActivity::class.java)
        // Both dashboard cards open the same pending-bookings list.
        for (card in listOf(R.id.cardAvailableRides, R.id.cardAssignedTrips)) {
            dashboard.findViewById<View>(card).performClick()
            assertEquals(PendingBookingsActivity::class.java.name, nextStarted(dashboard).component?.className)
        }

        val mine = booking(1)
        booking(2)
        // Two of the three open bookings are mode 1. The mode-2 booking must not be listed for
        // this mode-1 driver, so the list holds 2 rows.
        val taken = booking(1)
        val list = launch(PendingBookingsActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.rvPendingBookings)
        waitUntil("open bookings of mode 1") { rows.adapter?.itemCount == 2 }
        // Row 0 is the first mode-1 booking, the one kept as mine.
        clickRow(rows, 0)
        val detailIntent = nextStarted(list)
        assertEquals(mine, detailIntent.getIntExtra("bookingId", 0))

        val detail = launch(BookingDetailActivity::class.java, detailIntent)
        assertEquals("Pickup: Pickup 1", detail.findViewById<TextView>(R.id.tvDetailPickup).text)
        val accept = detail.findViewById<Button>(R.id.btnConfirmAccept)
        // Accept stays disabled until the agree box is ticked.
        assertFalse(accept.isEnabled)
        detail.findViewById<CheckBox>(R.id.cbAgree).performClick()
        assertTrue(accept.isEnabled)
        accept.performClick()
        val next = nextStarted(detail)
        assertEquals(ActiveTripActivity::class.java.name, next.component?.className)
        assertEquals(mine, next.getIntExtra("bookingId", 0))
        assertEquals(me, backend.bookings[mine]!!.driverGuid)

        val other = signedInDriver(phone = "9000000009", approved = true)
        // saveUser puts the first driver back in the session before the booking taken by the other
        // driver is opened.
        session.saveUser(me, "9876543210")
        admin("assign-booking?bookingId=$taken&driverGuid=$other")
        val late = launch(BookingDetailActivity::class.java, Intent(app, BookingDetailActivity::class.java).putExtra("bookingId", taken))
        late.findViewById<CheckBox>(R.id.cbAgree).performClick()
        late.findViewById<Button>(R.id.btnConfirmAccept).performClick()
        // The refusal toast is the backend's message with Acceptance Failed: in front of it.
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "Acceptance Failed: Booking already taken or closed" }
    }

    /**
     * Builds the vehicle list and waits until its progress bar is gone, which marks the end of the
     * load.
     */
    private fun vehicleRows() = Robolectric.buildActivity(MyVehiclesActivity::class.java).setup().also { list ->
        waitUntil("vehicles loaded") { list.get().findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    @Test
    fun vehiclesEmptyStateAddWithChecksThenPendingAndVerified() {
        val guid = signedInDriver(approved = true)
        val list = vehicleRows()
        val empty = list.get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.layoutEmptyState).visibility)
        empty.findViewById<View>(R.id.fabAddVehicle).performClick()
        assertEquals(AddVehicleActivity::class.java.name, nextStarted(empty).component?.className)
        // The list is paused and stopped, not destroyed, so it can be restarted later to show the
        // new vehicle.
        list.pause().stop()

        val add = launch(AddVehicleActivity::class.java)
        val submit = add.findViewById<Button>(R.id.btnSubmitVehicle)
        // Submit checks run in order: empty fields first, then the category, then the RC document.
        submit.performClick()
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.etRegNo).setText("up80 cd 4321")
        add.findViewById<EditText>(R.id.etBrand).setText("Hyundai")
        add.findViewById<EditText>(R.id.etModel).setText("Aura")
        submit.performClick()
        assertEquals("Please select a vehicle category", ShadowToast.getTextOfLatestToast())
        // Spinner position 2 is sent as category 2, and the backend records 4 seats for it.
        add.findViewById<Spinner>(R.id.spinnerCategory).setSelection(2)
        submit.performClick()
        assertEquals("Please upload RC document", ShadowToast.getTextOfLatestToast())
        add.findViewById<Button>(R.id.btnUploadRC).performClick()
        answer(add, Intent().setData(imageUri("rc.jpg")))
        submit.performClick()
        waitUntil("submitted and closed") { add.isFinishing }
        val vehicle = backend.vehicles.single()
        // The registration typed in lower case is stored upper-cased.
        assertEquals(listOf(guid, "UP80 CD 4321", 2, 4), listOf(vehicle.driverGuid, vehicle.regNo, vehicle.categoryId, vehicle.seats))

        fun status(screen: MyVehiclesActivity) =
            row(screen.findViewById(R.id.rvVehicles), 0).findViewById<TextView>(R.id.tvStatus).text.toString()
        // Restarting the list reloads it, so the vehicle added in the meantime shows as PENDING.
        list.restart().resume()
        waitUntil("the list shows the added vehicle") { empty.findViewById<View>(R.id.rvVehicles).visibility == View.VISIBLE }
        assertEquals("PENDING", status(empty))
        admin("verify-vehicle?vehicleId=${vehicle.id}")
        // After the admin verifies the vehicle, a freshly built list shows VERIFIED.
        assertEquals("VERIFIED", status(vehicleRows().get()))
    }

    @Test
    fun resetDeviceShowsItsGuidance() {
        val screen = launch(ResetDeviceActivity::class.java)
        screen.findViewById<Button>(R.id.btnReset).performClick()
        assertEquals("Contact admin or verify identity", ShadowToast.getTextOfLatestToast())
    }
}
