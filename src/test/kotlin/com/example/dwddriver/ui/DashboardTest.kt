/*
 * Drives the driver dashboard through its main flows against the test backend. These cover the
 * approval state, going online and offline, ride offers in the popup with their countdown,
 * assigned duties through their stages and start photos, and the toolbar menu. Most tests start
 * from onlineDashboard. It signs in an approved driver, grants every permission and taps Online.
 * It then waits until the status text, the service-mode pool group and the driver's own group all
 * agree. Setup goes through admin, results are read from backend, and waitUntil bridges the
 * network threads before each assertion.
 */
package com.example.dwddriver.ui

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.example.dwddriver.AppTestBase
import com.example.dwddriver.R
import com.example.dwddriver.network.DriverApi
import com.example.dwddriver.network.SignalRManager
import com.example.dwddriver.services.LocationUpdateService
import com.example.dwddriver.ui.vehicles.MyVehiclesActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Jobs 4, 5, 6, 16 and 17: the Dashboard. Native graphics decode the photo previews. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardTest : AppTestBase() {

    /**
     * All five are granted in onlineDashboard so that tapping Online goes online instead of asking
     * for permissions. The refusal test below grants none of them.
     */
    private val allPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /**
     * shown uses isShown, which is false when the view or any ancestor is not visible, so a hidden
     * card also hides its buttons.
     */
    private fun DriverDashboardActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()
    private fun DriverDashboardActivity.button(id: Int) = findViewById<Button>(id)
    private fun DriverDashboardActivity.shown(id: Int) = findViewById<View>(id).isShown

    /**
     * Each dashboard call sets this, so the photo test can recreate the same activity through it.
     */
    private lateinit var controller: ActivityController<DriverDashboardActivity>

    /**
     * IS_ACTIVE carries the approval flag into the screen. setup() runs create, start and resume
     * before get returns the activity.
     */
    private fun dashboard(approved: Boolean = true) = Robolectric.buildActivity(DriverDashboardActivity::class.java,
        Intent(app, DriverDashboardActivity::class.java).putExtra("IS_ACTIVE", approved)).setup().also { controller = it }.get()

    /** An approved driver with every permission, gone online; returns the dashboard and the driver's GUID. */
    private fun onlineDashboard(serviceMode: Int = 1): Pair<DriverDashboardActivity, String> {
        // The driver is signed in before the screen is built, so the dashboard starts with that
        // session.
        val guid = signedInDriver(approved = true, serviceMode = serviceMode)
        shadowOf(app).grantPermissions(*allPermissions)
        // Overlay drawing is allowed as well as the runtime permissions before the screen exists.
        ShadowSettings.setCanDrawOverlays(true)
        val screen = dashboard()
        screen.button(R.id.btnOnline).performClick()
        // Both hub groups are awaited, not only the status text, so that bookings created next can
        // reach this driver.
        waitUntil("online and in the pool") { screen.status() == "STATUS: ONLINE" && backend.hasGroup("pool-$serviceMode") && backend.hasGroup("user-$guid") }
        settle()
        return screen to guid
    }

    /**
     * Creates a booking with every field the offer popup and trip card show. The reply's bookingId
     * is the key for later admin calls and backend lookups.
     */
    private fun booking(serviceMode: Int = 1) = admin("create-booking", JSONObject().put("pickupAddress", "Agra Fort").put("dropAddress", "Taj Mahal")
        .put("serviceMode", serviceMode).put("customerName", "Asha").put("customerPhone", "9000000001")
        .put("pickupLat", 27.18).put("pickupLng", 78.02).put("dropLat", 27.17).put("dropLng", 78.04)
        .put("vehicle", JSONObject().put("brand", "Maruti").put("model", "Dzire").put("regNumber", "UP80 AB 1234"))).getInt("bookingId")

    @Test
    fun statusPendingThenOnlineThenOffline() {
        // An unapproved driver gets APPROVAL PENDING, with both Online and Offline disabled.
        signedInDriver(approved = false)
        val pending = dashboard(approved = false)
        waitUntil("pending") { pending.status() == "APPROVAL PENDING" }
        assertFalse(pending.button(R.id.btnOnline).isEnabled || pending.button(R.id.btnOffline).isEnabled)

        // The session is cleared so that onlineDashboard can sign in a second, approved driver.
        session.clearSession()
        val (screen, guid) = onlineDashboard()
        assertTrue(backend.drivers[guid]!!.available)
        assertTrue(SignalRManager.isConnected())
        // nextStartedService takes the next entry from the queue of started services, so this
        // checks the service started by going online.
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        screen.button(R.id.btnOffline).performClick()
        waitUntil("offline") { screen.status() == "STATUS: OFFLINE" }
        assertFalse(backend.drivers[guid]!!.available)
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Leaving the hub is awaited separately, since it can finish after the status text has
        // changed.
        waitUntil("hub left") { !backend.hasGroup("user-$guid") }
    }

    @Test
    fun offlineRefusedDuringActiveTrip() {
        val (screen, guid) = onlineDashboard()
        val id = booking()
        // assign-booking gives the trip straight to this driver, and the refresh tap makes the
        // screen reload so that the active-trip card appears.
        admin("assign-booking?bookingId=$id&driverGuid=$guid")
        screen.findViewById<View>(R.id.btnRefreshDashboard).performClick()
        waitUntil("trip card") { screen.shown(R.id.cardActiveTrip) }
        // While a trip card is shown, Offline is refused with a toast, and the backend still lists
        // the driver as available.
        screen.button(R.id.btnOffline).performClick()
        assertEquals("Please complete your active trip before going offline.", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.drivers[guid]!!.available)
    }

    @Test
    fun goingOnlineWithoutPermissionsAsksForThemWithRationaleAfterRefusal() {
        signedInDriver(approved = true)
        val screen = dashboard()
        // The main looper is idled so that the screen's start-up work is done before the tap.
        ShadowLooper.idleMainLooper()
        screen.button(R.id.btnOnline).performClick()
        // With no grants, the first tap requests permissions, fine location among them.
        assertTrue(shadowOf(screen).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))

        // Once the rationale flag is set, a second tap shows the Permissions Required dialog
        // instead, and the driver stays unavailable.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        screen.button(R.id.btnOnline).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Permissions Required", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        // first() is enough here because only one driver was signed in for this test.
        assertFalse(backend.drivers.values.first().available)
    }

    @Test
    fun rideOfferAcceptDeclineTimeoutAndCancel() {
        // Four bookings go to the popup in turn: one declined by hand, one left to time out, one
        // cancelled by the customer and one accepted.
        val (screen, guid) = onlineDashboard()
        val popup = R.id.layoutIncomingPopupCard

        // Decline after 3 s reports the seconds shown
        val first = booking()
        waitUntil("offer popup") { screen.shown(popup) }
        assertEquals("Pickup: Agra Fort", screen.findViewById<TextView>(R.id.tvPopupPickupLocation).text)
        assertEquals("Drop: Taj Mahal", screen.findViewById<TextView>(R.id.tvPopupDropLocation).text)
        assertEquals("Vehicle: Maruti Dzire (UP80 AB 1234)", screen.findViewById<TextView>(R.id.tvPopupVehicle).text)
        // Three seconds of main-looper time run the countdown down from 15. It then reads 12 or
        // 11, depending on where the tick falls.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val left = screen.findViewById<TextView>(R.id.tvPopupCountdownText).text.toString().filter { it.isDigit() }.toInt()
        assertTrue(left in 11..12)
        screen.button(R.id.btnPopupDecline).performClick()
        waitUntil("declined") { !screen.shown(popup) && backend.bookings[first]!!.declines.isNotEmpty() }
        // The manual decline reports 15 minus the seconds still shown, exactly. For example, with
        // 12 left the reported time is 3.0.
        assertEquals(15.0 - left, backend.bookings[first]!!.declines[0].getDouble("responseTimeSeconds"), 0.0)

        // No answer: the timeout decline after 15 s, also when the screen was paused and resumed meanwhile
        val second = booking()
        waitUntil("second offer") { screen.shown(popup) }
        // The screen is paused and resumed while the offer is open. The 15-second timeout must
        // still fire afterwards.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(screen); callActivityOnResume(screen) }
        // Sixteen seconds is past the 15-second limit, so the popup sends its own timeout decline
        // with the system-timeout reason and 15.0 seconds.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        waitUntil("timed out") { !screen.shown(popup) && backend.bookings[second]!!.declines.isNotEmpty() }
        assertEquals("Driver Mobile App System Timeout", backend.bookings[second]!!.declines[0].getString("reason"))
        assertEquals(15.0, backend.bookings[second]!!.declines[0].getDouble("responseTimeSeconds"), 0.0)
        // The hub connection is awaited again after the pause and resume, before the next booking
        // is created.
        waitUntil("hub joined again") { SignalRManager.isConnected() }
        settle()

        // A customer cancel dismisses the popup
        val third = booking()
        waitUntil("third offer") { screen.shown(popup) }
        // A cancel from the admin side while the popup is open must dismiss it and toast the
        // customer-cancel message.
        admin("cancel-booking?bookingId=$third")
        waitUntil("cancel dismissed the popup") { !screen.shown(popup) }
        assertEquals("Request cancelled by customer.", ShadowToast.getTextOfLatestToast())

        // Accept takes it; a second driver then fails
        val fourth = booking()
        waitUntil("fourth offer") { screen.shown(popup) }
        // Accepting loads the active-trip card titled with the booking id and records this driver
        // as the booking's driver.
        screen.button(R.id.btnPopupAccept).performClick()
        waitUntil("active trip loaded") { screen.shown(R.id.cardActiveTrip) }
        assertEquals("Trip #$fourth is currently active", screen.findViewById<TextView>(R.id.tvTripRoute).text)
        assertEquals(guid, backend.bookings[fourth]!!.driverGuid)

        // A second driver then accepts the same booking through DriverApi and gets false with the
        // taken-or-closed message. Its callback is awaited through a blocking queue.
        val other = signedInDriver(phone = "9000000009", approved = true)
        val reply = LinkedBlockingQueue<Pair<Boolean, String>>()
        DriverApi().acceptBooking(fourth, other) { ok, msg -> reply.add(ok to msg) }
        assertEquals(false to "Booking already taken or closed", reply.poll(10, TimeUnit.SECONDS))
    }

    /**
     * Taps a photo button and then answers the camera request that the tap started.
     */
    private fun answerCamera(screen: DriverDashboardActivity, button: Int) {
        screen.button(button).performClick()
        answerCamera(screen)
    }

    @Test
    fun assignedDutyStagesWithPhotosThenStartTrip() {
        // This is a var because the screen object is replaced when the activity is recreated
        // below.
        var (screen, guid) = onlineDashboard(serviceMode = 1)
        installCamera()
        val id = booking()
        admin("assign-booking?bookingId=$id&driverGuid=$guid")
        screen.findViewById<View>(R.id.btnRefreshDashboard).performClick()
        // A duty that is assigned but not yet accepted shows both Accept and Decline.
        waitUntil("accept and decline shown") { screen.shown(R.id.btnAccept) && screen.shown(R.id.btnDeclineDuty) }

        screen.button(R.id.btnAccept).performClick()
        waitUntil("go to pickup") { screen.shown(R.id.btnGoToPickup) }
        // Go to pickup also tries to open navigation, and the toast says no maps app is installed.
        // The stage still advances to Arrived.
        screen.button(R.id.btnGoToPickup).performClick()
        waitUntil("arrived") { screen.shown(R.id.btnArrived) }
        assertTrue(ShadowToast.showedToast("Please install Google Maps to use navigation."))
        screen.button(R.id.btnArrived).performClick()
        waitUntil("photos") { screen.shown(R.id.layoutTripPhotos) }
        // In service mode 1, Start Trip stays hidden until the photos are uploaded.
        assertFalse(screen.shown(R.id.btnStartTrip))

        screen.button(R.id.btnUploadTripPhotos).performClick()
        // Uploading before all four corners and the selfie are captured is refused with a toast.
        assertEquals("Please strictly capture all 4 car corners and 1 Live Selfie first!", ShadowToast.getTextOfLatestToast())

        // The screen is recreated while the camera app has the first photo; the photo still fills its slot
        screen.button(R.id.btnPhoto1).performClick()
        // recreate replaces the activity while its camera request is still open. The new instance
        // must still put the result in the first slot.
        screen = controller.recreate().get()
        waitUntil("photos again") { screen.shown(R.id.layoutTripPhotos) }
        settle()
        answerCamera(screen)
        assertEquals("Front ✓", screen.button(R.id.btnPhoto1).text)
        // The other three corners and the selfie are each taken through their own button.
        for (b in listOf(R.id.btnPhoto2, R.id.btnPhoto3, R.id.btnPhoto4, R.id.btnSelfie)) answerCamera(screen, b)
        assertTrue(screen.shown(R.id.imgPreviewSelfie))
        assertEquals("Selfie Verified ✓", screen.button(R.id.btnSelfie).text)
        screen.button(R.id.btnUploadTripPhotos).performClick()
        waitUntil("start trip after upload") { screen.shown(R.id.btnStartTrip) }
        assertEquals("Upload Complete ✓", screen.button(R.id.btnUploadTripPhotos).text)
        // Uploaded photos are keyed by a stage prefix and a slot, such as start-Photo1 and
        // start-Selfie.
        assertTrue(backend.bookings[id]!!.photos.keys.containsAll(listOf("start-Photo1", "start-Selfie")))

        // Start Trip opens ActiveTripActivity with the booking id and moves the booking to
        // InProgress.
        screen.button(R.id.btnStartTrip).performClick()
        val next = nextStarted(screen)
        assertEquals(ActiveTripActivity::class.java.name, next.component?.className)
        assertEquals(id, next.getIntExtra("bookingId", 0))
        assertEquals("InProgress", backend.bookings[id]!!.status)
    }

    @Test
    fun serviceMode2StartsWithoutPhotosAndDeclineDutyReleasesIt() {
        // Service mode 2 is tested in two parts. The first booking takes the decline-duty path,
        // and the second runs every stage, with no photo step.
        val (screen, guid) = onlineDashboard(serviceMode = 2)
        val first = booking(serviceMode = 2)
        admin("assign-booking?bookingId=$first&driverGuid=$guid")
        screen.findViewById<View>(R.id.btnRefreshDashboard).performClick()
        waitUntil("duty actions") { screen.shown(R.id.btnDeclineDuty) }
        screen.button(R.id.btnDeclineDuty).performClick()
        // Declining the duty returns the booking to Pending and hides the trip card.
        waitUntil("duty released and card hidden") { backend.bookings[first]!!.status == "Pending" && !screen.shown(R.id.cardActiveTrip) }
        settle()

        val id = booking(serviceMode = 2)
        admin("assign-booking?bookingId=$id&driverGuid=$guid")
        screen.findViewById<View>(R.id.btnRefreshDashboard).performClick()
        // Each stage button is awaited before it is tapped, because it appears only after the
        // previous stage completes.
        for (b in listOf(R.id.btnAccept, R.id.btnGoToPickup, R.id.btnArrived)) {
            waitUntil("stage button ${screen.resources.getResourceEntryName(b)}") { screen.shown(b) }
            screen.button(b).performClick()
        }
        waitUntil("start trip") { screen.shown(R.id.btnStartTrip) }
        // In service mode 2, Start Trip follows Arrived directly and the photo layout is never
        // shown.
        assertFalse(screen.shown(R.id.layoutTripPhotos))
    }

    @Test
    fun menuOpensEarningsProfileVehiclesAndLogsOut() {
        val (screen, guid) = onlineDashboard()
        // The toolbar has four items: the three screens checked in the loop, plus logout.
        assertEquals(4, screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.size())
        for ((item, target) in listOf(R.id.menu_earnngs to DriverHistoryActivity::class.java, R.id.menu_profile to ProfileActivity::class.java,
                R.id.nav_my_vehicles to MyVehiclesActivity::class.java)) {
            // onOptionsItemSelected is called directly with a RoboMenuItem, so no menu has to be
            // opened.
            screen.onOptionsItemSelected(RoboMenuItem(item))
            assertEquals(target.name, nextStarted(screen).component?.className)
        }
        shadowOf(app).clearStartedServices()
        // Logout opens login in a cleared task, empties the session's guid, stops the location
        // service and leaves the hub.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.menu_logout))
        val next = nextStarted(screen)
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The bit test checks that FLAG_ACTIVITY_CLEAR_TASK is among the flags, whatever other
        // flags are set.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", session.userGuid)
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        waitUntil("hub left") { !backend.hasGroup("user-$guid") }
        assertFalse(SignalRManager.isConnected())
    }
}
