/*
 * Checks two DriverApi pieces against the stub backend. ProgressRequestBody must report rising
 * percentages that end at 100 on every write. endTripWithPhotosWorkflow must leave the booking
 * InProgress when its photos cannot be read or the driver is wrong, and return the bill total once
 * it succeeds.
 */
package com.example.dwddriver.network

import android.net.Uri
import com.example.dwddriver.AppTestBase
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class DriverApiTest : AppTestBase() {

    @Test
    fun progressRisesTo100AndRestartsOnEachWrite() {
        val seen = mutableListOf<Int>()
        // 20,000 bytes is enough for more than one progress report.
        val body = ProgressRequestBody(ByteArray(20_000) { 1 }.toRequestBody("image/jpeg".toMediaType())) { seen.add(it) }
        assertEquals("image/jpeg".toMediaType(), body.contentType())
        body.writeTo(Buffer())
        assertTrue(seen.size > 1)
        assertEquals(seen.sorted(), seen)
        assertEquals(100, seen.last())
        seen.clear()
        // A second write, as in a retry, starts again below 100 instead of staying at 100.
        body.writeTo(Buffer())
        assertTrue(seen.first() < 100)
        assertEquals(100, seen.last())
    }

    private fun workflow(guid: String, id: Int, photo: Uri): Pair<Boolean, String> {
        val reply = LinkedBlockingQueue<Pair<Boolean, String>>()
        // Passes 14 km, charges of 50.0 and 20.0, and the same photo for all four slots.
        DriverApi().endTripWithPhotosWorkflow(id, guid, 14, 50.0, 20.0, photo, photo, photo, photo, app) { ok, msg -> reply.add(ok to msg) }
        return reply.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun endTripWorkflowEndsOnlyAfterThePhotosAreAccepted() {
        val guid = signedInDriver(approved = true)
        val id = tripInProgress(guid)

        val unreadable = Uri.fromFile(File(app.filesDir, "missing.jpg"))
        // The unreadable file fails the upload first, so the trip is never ended.
        assertEquals(false to "Photo Upload Failed: Image read failed", workflow(guid, id, unreadable))
        assertEquals("InProgress", backend.bookings[id]!!.status)

        val photo = imageUri("end.jpg")
        // The backend refuses a driver who does not own the booking, and its message is passed
        // through.
        assertEquals(false to "This trip belongs to another driver", workflow("someone-else", id, photo))
        assertEquals("InProgress", backend.bookings[id]!!.status)

        val (ok, message) = workflow(guid, id, photo)
        assertTrue(message, ok)
        val bill = backend.bookings[id]!!.bill!!
        // The bill comes to 300 + 4 × 15 + 50 + 20 = 430, which the message below shows as
        // "₹430.0".
        assertEquals(300.0 + 4 * 15.0 + 50.0 + 20.0, bill.getDouble("finalAmount"), 0.001)
        assertEquals("Trip completed. Collect ₹430.0", message)
    }
}
