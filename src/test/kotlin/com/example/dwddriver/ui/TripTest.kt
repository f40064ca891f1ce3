/*
 * Tests the location service, the active-trip screen, end-of-trip photos, the bill screen and trip
 * history. The service turns each position into a LOCATION_UPDATE broadcast and a post that
 * carries the session's active booking and running distance. The trip screen adds up distance from
 * those broadcasts into the session once its map is ready, and keeps it across recreation. On
 * completion it either opens the bill or, in service mode 1, the end-trip photo screen, whose
 * upload leads to the bill. Distances below come from latitude steps, where 0.009 degrees is about
 * 1 km.
 */
package com.example.dwddriver.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dwddriver.AppTestBase
import com.example.dwddriver.R
import com.example.dwddriver.services.LocationUpdateService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Jobs 7, 8, 9, 10 and 15: location updates, the active trip, end-trip photos, the bill, history. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripTest : AppTestBase() {

    /**
     * Builds a complete GPS position with 5 m accuracy and the current wall and elapsed-realtime
     * clocks.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Sends the same broadcast the service sends, limited to this package. The main looper is
     * idled so that receivers run before the test reads the session.
     */
    private fun broadcastFix(lat: Double, lng: Double) {
        app.sendBroadcast(Intent("LOCATION_UPDATE").setPackage(app.packageName).putExtra("latitude", lat).putExtra("longitude", lng))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun locationServicePostsEachFixAndBroadcastsIt() {
        val guid = signedInDriver(approved = true)
        // The booking id and running distance placed in the session are what the posted location
        // must carry.
        session.saveActiveBookingId(1042)
        session.saveRunningDistanceKm(2.5f)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val controller = Robolectric.buildService(LocationUpdateService::class.java).create()
        assertTrue(LocationUpdateService.isRunning())

        // simulateLocation delivers the position to the listeners registered with the location
        // manager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(27.1751, 78.0421))
        ShadowLooper.idleMainLooper()
        val sent = shadowOf(app).broadcastIntents.last { it.action == "LOCATION_UPDATE" }
        assertEquals(27.1751, sent.getDoubleExtra("latitude", 0.0), 1e-9)
        assertEquals(78.0421, sent.getDoubleExtra("longitude", 0.0), 1e-9)
        // lastLocation is written on a server thread, so it is read inside synchronized(backend).
        waitUntil("location posted") { synchronized(backend) { backend.drivers[guid]!!.lastLocation } != null }
        val posted = backend.drivers[guid]!!.lastLocation!!
        assertEquals(1042, posted.getInt("BookingId"))
        assertEquals(27.1751, posted.getDouble("Latitude"), 1e-9)
        assertEquals(2.5, posted.getDouble("RunningDistanceKm"), 1e-6)

        controller.destroy()
        // Destroying the service clears its running flag.
        assertTrue(!LocationUpdateService.isRunning())
    }

    /**
     * The extras a trip screen is opened with: booking, customer, pickup and drop, pickup
     * coordinates and service mode.
     */
    private fun tripIntent(id: Int, serviceMode: Int) = Intent(app, ActiveTripActivity::class.java).putExtra("bookingId", id)
        .putExtra("customerName", "Asha").putExtra("customerPhone", "9000000001").putExtra("pickupLocation", "Agra Fort")
        .putExtra("dropLocation", "Taj Mahal").putExtra("pickupLat", 27.18).putExtra("pickupLng", 78.02).putExtra("serviceMode", serviceMode)

    @Test
    fun activeTripCountsDistanceKeepsItAcrossRecreateAndEndsInTheBill() {
        val guid = signedInDriver(approved = true, serviceMode = 2)
        val id = tripInProgress(guid, serviceMode = 2)
        val controller = Robolectric.buildActivity(ActiveTripActivity::class.java, tripIntent(id, 2)).setup()
        var trip = controller.get()
        assertEquals("Asha", trip.findViewById<TextView>(R.id.tvCustomerName).text)
        assertEquals("Pickup: Agra Fort", trip.findViewById<TextView>(R.id.tvPickup).text)

        broadcastFix(27.1800, 78.0200)
        // A position that arrives before onMapReady adds nothing.
        assertEquals("fixes before the map is ready are dropped", 0f, session.runningDistanceKm)
        trip.onMapReady(standInMap())
        // The first position after the map is ready only sets the starting point. The 0.009-degree
        // latitude step to the next one adds about 1.0 km.
        broadcastFix(27.1800, 78.0200)
        broadcastFix(27.1890, 78.0200)
        val km = session.runningDistanceKm
        assertEquals(1.0, km.toDouble(), 0.02)

        // After recreate, the new screen continues from the session's distance instead of starting
        // again at zero.
        controller.recreate()
        trip = controller.get()
        trip.onMapReady(standInMap())
        // The repeated last point adds nothing, and the 0.0045-degree step adds about 0.5 km, for
        // about 1.5 km in total.
        broadcastFix(27.1890, 78.0200)
        broadcastFix(27.1935, 78.0200)
        assertEquals(1.5, session.runningDistanceKm.toDouble(), 0.03)

        trip.findViewById<View>(R.id.btnSupportCall).performClick()
        // The support buttons open a tel link and a wa.me chat link.
        assertEquals(Uri.parse("tel:+910000000000"), shadowOf(trip).nextStartedActivity.data)
        trip.findViewById<View>(R.id.btnSupportWhatsapp).performClick()
        assertEquals(Uri.parse("https://wa.me/910000000000"), shadowOf(trip).nextStartedActivity.data)

        trip.findViewById<Button>(R.id.btnCompleteTrip).performClick()
        val next = nextStarted(trip)
        assertEquals(BillActivity::class.java.name, next.component?.className)
        val bill = JSONObject(next.getStringExtra("BILL_DATA")!!)
        // About 1.5 km is billed as 2 because distance is rounded up to whole km. Completion also
        // resets the session distance to 0.
        assertEquals("km rounded up", 2, bill.getInt("totalDistance"))
        assertEquals("Completed", backend.bookings[id]!!.status)
        assertEquals(0f, session.runningDistanceKm)
    }

    /** With [controller], the screen is recreated while the camera app has the first photo; returns the screen. */
    private fun takeFourPhotos(photos: EndTripPhotoActivity, controller: ActivityController<EndTripPhotoActivity>? = null): EndTripPhotoActivity {
        var screen = photos
        for (b in listOf(R.id.btnFront, R.id.btnBack, R.id.btnLeft, R.id.btnRight)) {
            screen.findViewById<Button>(b).performClick()
            // screen is reassigned so that the remaining buttons are tapped on the new instance.
            if (b == R.id.btnFront && controller != null) screen = controller.recreate().get()
            answerCamera(screen)
        }
        return screen
    }

    @Test
    fun serviceMode1CompletesThroughEndTripPhotosIntoTheBill() {
        val guid = signedInDriver(approved = true, serviceMode = 1)
        val id = tripInProgress(guid, serviceMode = 1)
        val trip = Robolectric.buildActivity(ActiveTripActivity::class.java, tripIntent(id, 1)).setup().get()
        trip.findViewById<Button>(R.id.btnCompleteTrip).performClick()
        // In service mode 1, completing opens EndTripPhotoActivity for a result, with the driver
        // guid and endKm. Close to zero km travelled is sent as 1.
        val photosIntent = shadowOf(trip).nextStartedActivityForResult.intent
        assertEquals(EndTripPhotoActivity::class.java.name, photosIntent.component?.className)
        assertEquals(guid, photosIntent.getStringExtra("driverGuid"))
        assertEquals(1, photosIntent.getIntExtra("endKm", 0))
        // The queue is cleared so that nextStarted below sees only activities started by the photo
        // screen.
        shadowOf(app).clearNextStartedActivities()

        installCamera()
        // endKm is overwritten with 25 to check the bill for that distance.
        val controller = Robolectric.buildActivity(EndTripPhotoActivity::class.java, photosIntent.putExtra("endKm", 25)).setup()
        controller.get().findViewById<Button>(R.id.btnUpload).performClick()
        assertEquals("All 4 photos are required", ShadowToast.getTextOfLatestToast())
        val photos = takeFourPhotos(controller.get(), controller)
        photos.findViewById<Button>(R.id.btnUpload).performClick()
        val next = nextStarted(photos)
        // On success the button reads Uploading 100% and the progress bar is full by the time the
        // bill opens.
        assertEquals("Uploading 100%", photos.findViewById<Button>(R.id.btnUpload).text)
        assertEquals(100, photos.findViewById<ProgressBar>(R.id.progressUpload).progress)
        assertEquals(BillActivity::class.java.name, next.component?.className)
        val bill = JSONObject(next.getStringExtra("BILL_DATA")!!)
        assertEquals(25, bill.getInt("totalDistance"))
        // The expected total for 25 km is 300 plus 15 times 15, which is 525.0.
        assertEquals(300.0 + 15 * 15.0, bill.getDouble("finalAmount"), 0.001)
        // The four corners are stored on the booking as end-Photo1 to end-Photo4.
        assertEquals(setOf("end-Photo1", "end-Photo2", "end-Photo3", "end-Photo4"), backend.bookings[id]!!.photos.keys.filter { it.startsWith("end") }.toSet())
        assertEquals(guid, backend.bookings[id]!!.driverGuid)
    }

    @Test
    fun serviceMode1TripEndedByItsPhotosLeavesNoDistanceForTheNextTrip() {
        val guid = signedInDriver(approved = true, serviceMode = 1)
        val first = Robolectric.buildActivity(ActiveTripActivity::class.java, tripIntent(tripInProgress(guid), 1)).setup().get()
        first.onMapReady(standInMap())
        broadcastFix(27.1800, 78.0200)
        // 0.0268 degrees of latitude is about 2.98 km, which the bill rounds up to 3.
        broadcastFix(27.2068, 78.0200)
        first.findViewById<Button>(R.id.btnCompleteTrip).performClick()
        installCamera()
        val photos = launch(EndTripPhotoActivity::class.java, shadowOf(first).nextStartedActivityForResult.intent)
        shadowOf(app).clearNextStartedActivities()
        takeFourPhotos(photos)
        photos.findViewById<Button>(R.id.btnUpload).performClick()
        assertEquals(3, JSONObject(nextStarted(photos).getStringExtra("BILL_DATA")!!).getInt("totalDistance"))
        // Finishing through the photos clears both the running distance and the active booking id.
        assertEquals(0f, session.runningDistanceKm)
        assertEquals(0, session.getActiveBookingId())

        val second = Robolectric.buildActivity(ActiveTripActivity::class.java, tripIntent(tripInProgress(guid), 1)).setup().get()
        second.findViewById<Button>(R.id.btnCompleteTrip).performClick()
        val secondPhotosIntent = shadowOf(second).nextStartedActivityForResult.intent
        // The next trip starts from 0 km, so nothing carried over from the first trip, and 0 km is
        // sent as 1.
        assertEquals("0 km billed as one", 1, secondPhotosIntent.getIntExtra("endKm", 0))

        // The trip ends but its bill can't be fetched: the screen says so and its button works again
        val real = backend.server.dispatcher
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if ("get-bill-details" in request.path!!) MockResponse().setResponseCode(503) else real.dispatch(request)
        }
        val photosB = takeFourPhotos(launch(EndTripPhotoActivity::class.java, secondPhotosIntent))
        photosB.findViewById<Button>(R.id.btnUpload).performClick()
        waitUntil("bill refused") { ShadowToast.getTextOfLatestToast() == "Bill not found" }
        // After the failed bill request, the upload button is enabled again and the progress bar
        // is hidden.
        assertTrue(photosB.findViewById<Button>(R.id.btnUpload).isEnabled)
        assertEquals(View.GONE, photosB.findViewById<View>(R.id.progressUpload).visibility)
    }

    @Test
    fun billShowsItsAmountsOrSaysItIsMissingAndLeadsToTheDashboard() {
        signedInDriver()
        // Toll 90.0 and parking 27.5 are shown together as 117.50.
        val bill = JSONObject().put("bookingId", 1007).put("finalAmount", 642.5).put("totalDistance", 18.0).put("baseFare", 300.0)
            .put("extraKmCharge", 120.0).put("nightCharge", 105.0).put("toll", 90.0).put("parking", 27.5).put("paymentMode", "UPI")
        val screen = launch(BillActivity::class.java, Intent(app, BillActivity::class.java).putExtra("BILL_DATA", bill.toString()))
        assertEquals("Booking ID: #1007", screen.findViewById<TextView>(R.id.tvBillBookingId).text)
        assertEquals("₹642.50", screen.findViewById<TextView>(R.id.tvBillGrandTotal).text)
        assertEquals("18.0 KM", screen.findViewById<TextView>(R.id.tvBillTotalDistance).text)
        assertEquals("₹117.50", screen.findViewById<TextView>(R.id.tvBillTollParking).text)
        assertEquals("Payment: UPI", screen.findViewById<TextView>(R.id.tvPaymentMode).text)
        screen.findViewById<Button>(R.id.btnCollectCashAndHome).performClick()
        assertEquals(DriverDashboardActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)

        // Launched without BILL_DATA, the screen shows an error in place of the booking id.
        val empty = launch(BillActivity::class.java)
        assertEquals("Error: Bill Not Found", empty.findViewById<TextView>(R.id.tvBillBookingId).text)
        // Back also opens the dashboard.
        @Suppress("DEPRECATION") empty.onBackPressed()
        assertEquals(DriverDashboardActivity::class.java.name, shadowOf(empty).nextStartedActivity.component?.className)
    }

    @Test
    fun historyListsCompletedTripsWithTotalAndOpensABill() {
        val guid = signedInDriver(approved = true)
        val empty = launch(DriverHistoryActivity::class.java)
        // A driver with no completed trips gets the no-trips toast.
        waitUntil("no trips toast") { ShadowToast.getTextOfLatestToast() == "No trips found for this driver ID" }
        empty.finish()

        val amounts = listOf(450.0, 525.5)
        val ids = amounts.map { amount ->
            tripInProgress(guid).also { id ->
                synchronized(backend) {
                    backend.bookings[id]!!.apply {
                        status = "Completed"
                        bill = JSONObject().put("bookingId", id).put("finalAmount", amount).put("tripDate", "2026-12-01 10:00").put("totalDistance", 12)
                    }
                }
            }
        }
        val screen = launch(DriverHistoryActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rvBillHistory)
        waitUntil("rows") { list.adapter!!.itemCount == 2 }
        // The total is the sum of the final amounts: 450.0 + 525.5 = 975.50.
        assertEquals("₹ 975.50", screen.findViewById<TextView>(R.id.tvTotalEarnings).text)
        // Row 1 opens the bill of the second booking created.
        clickRow(list, 1)
        val next = nextStarted(screen)
        assertEquals(BillActivity::class.java.name, next.component?.className)
        assertEquals(ids[1], JSONObject(next.getStringExtra("BILL_DATA")!!).getInt("bookingId"))
    }
}
