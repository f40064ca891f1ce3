/*
 * Turns OkHttp replies into typed Kotlin lambdas. JsonReplyCallback reads every reply into three
 * values: an ok flag, the parsed object (or null) and a message. Each subclass passes its lambda
 * only what that caller needs from those three. The typealiases give per-endpoint names to the
 * three generic shapes. Every lambda runs on the OkHttp thread that finished the call, so screens
 * must move to the UI thread themselves.
 */
package com.example.dwddriver.network

import android.util.Log
import com.example.dwddriver.models.BookingModel
import com.example.dwddriver.ui.vehicles.VehicleModel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * The OkHttp callbacks DriverApi hands its calls to. Each reads the HTTP status and the JSON body
 * on the OkHttp thread and calls its lambda there; a failed call, a non-2xx reply or a body whose
 * "success" flag is false gives false.
 */
abstract class JsonReplyCallback : Callback {

    /**
     * json is null after a network failure or an unparseable body. message is never empty, because
     * every path below supplies a fallback.
     */
    abstract fun onReply(ok: Boolean, json: JSONObject?, message: String)

    override fun onFailure(call: Call, e: IOException) {
        onReply(false, null, "Network error: ${e.localizedMessage}")
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, so it is read only once. A missing body becomes "", which
        // fails to parse and so gives ok false.
        val bodyText = response.body?.string() ?: ""
        // A body that is not a JSON object is kept as null; the status alone then decides.
        val json = try { JSONObject(bodyText) } catch (e: Exception) { null }
        // Worked cases: HTTP 200 with {"success":false} gives false. HTTP 200 with {} gives true,
        // because a missing flag counts as true. HTTP 200 with non-JSON gives false. HTTP 500 with
        // {"success":true} gives false.
        val ok = response.isSuccessful && (json?.optBoolean("success", true) ?: false)
        val message = json?.optString("message", "")?.takeIf { it.isNotEmpty() }
            ?: if (ok) "Done" else "Server error (HTTP ${response.code})"
        onReply(ok, json, message)
    }
}

/** Success flag alone: go-to-pickup, arrived, start-trip. */
class StatusCallback(private val callback: (Boolean) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) = callback(ok)
}
/**
 * These are only aliases, so GoToPickupCallback { ok -> ... } builds a StatusCallback.
 */
typealias GoToPickupCallback = StatusCallback
typealias ArrivedCallback = StatusCallback
typealias StartTripCallback = StatusCallback

/** Success flag and the server's message. */
class MessageCallback(private val callback: (Boolean, String) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) = callback(ok, message)
}
typealias SetAvailabilityCallback = MessageCallback
typealias DeclineOfferCallback = MessageCallback
typealias AcceptDutyCallback = MessageCallback
typealias UploadTripPhotosCallback = MessageCallback
typealias UploadEndTripPhotosCallback = MessageCallback
typealias AcceptBookingCallback = MessageCallback
typealias AddVehicleCallback = MessageCallback
typealias MakePostRequestCallback = MessageCallback

/** Success flag and the whole reply, which callers read themselves. */
class JsonCallback(private val callback: (Boolean, JSONObject?) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) = callback(ok, json)
}
typealias EndTripCallback = JsonCallback
typealias GetActiveTripCallback = JsonCallback
typealias FetchBillDetailsCallback = JsonCallback
typealias GetBillDetailsByIdCallback = JsonCallback
typealias MakeGetRequestCallback = JsonCallback

/**
 * The fields are read whenever a body parsed, even if ok is false. Without a body the lambda gets
 * false, false, "" and serviceMode 1.
 */
class ValidateDriverCallback(private val callback: (Boolean, Boolean, Boolean, String, Int) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) {
        callback(
            ok,
            json?.optBoolean("isActive", false) ?: false,
            json?.optBoolean("isAvailable", false) ?: false,
            json?.optString("fullName", "") ?: "",
            json?.optInt("serviceMode", 1) ?: 1
        )
    }
}

class CheckActiveTripCallback(private val callback: (Boolean) -> Unit) : JsonReplyCallback() {
    /**
     * Gives true only when the call succeeded and hasActiveTrip is literally true; a missing key
     * gives false.
     */
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) =
        callback(ok && json?.optBoolean("hasActiveTrip", false) == true)
}

/** Location updates are fire-and-forget; a failure is only logged. */
class UpdateLocationCallback : JsonReplyCallback() {
    /**
     * Accepted updates are not acted on at all.
     */
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) {
        if (!ok) Log.w("LOCATION_UPDATE", "Location update not accepted: $message")
    }
}

class GetDriverHistoryCallback(private val callback: (Boolean, ArrayList<JSONObject>?, Double) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) {
        // A reply without a "data" array gives a null list and false, even if the server flagged
        // success. totalEarnings defaults to 0.0 on its own.
        val list = json?.optJSONArray("data")?.let { ArrayList(rows(it)) }
        callback(ok && list != null, list, json?.optDouble("totalEarnings", 0.0) ?: 0.0)
    }
}

class UploadProfileImageCallback(private val callback: (Boolean, String?) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) {
        // Success also needs a non-empty profileImage, so an accepted upload that returns no path
        // still reports false.
        val path = json?.optString("profileImage", "")?.takeIf { it.isNotEmpty() }
        callback(ok && path != null, path)
    }
}

class GetAvailableBookingsCallback(private val callback: (Boolean, ArrayList<BookingModel>?) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) {
        // getInt, getString and getDouble throw on a missing key, so one bad booking makes the
        // whole list null and the result false, not a partial list.
        val list = try {
            json?.optJSONArray("data")?.let { arr -> ArrayList(rows(arr).map { parseBooking(it) }) }
        } catch (e: Exception) { null }
        callback(ok && list != null, list)
    }

    private fun parseBooking(o: JSONObject) = BookingModel(
        bookingId = o.getInt("bookingId"),
        customerName = o.optString("customerName").takeIf { o.has("customerName") && !o.isNull("customerName") },
        customerPhone = o.optString("customerPhone").takeIf { o.has("customerPhone") && !o.isNull("customerPhone") },
        pickupAddress = o.getString("pickupAddress"),
        dropAddress = o.getString("dropAddress"),
        pickupDateTime = o.getString("pickupDateTime"),
        status = o.getString("status"),
        pickupLat = o.getDouble("pickupLat"),
        pickupLng = o.getDouble("pickupLng"),
        serviceMode = o.getString("serviceMode")
    )
}

class GetMyVehiclesCallback(private val callback: (Boolean, List<VehicleModel>?) -> Unit) : JsonReplyCallback() {
    override fun onReply(ok: Boolean, json: JSONObject?, message: String) {
        val list = try {
            json?.optJSONArray("data")?.let { arr ->
                rows(arr).map { VehicleModel(it.getInt("id"), it.getString("brand"), it.getString("model"), it.getString("regNo"), it.optBoolean("isVerified", false)) }
            }
        } catch (e: Exception) { null }
        callback(ok && list != null, list)
    }
}

/**
 * Keeps the array's order and expects every element to be a JSON object.
 */
private fun rows(arr: JSONArray): List<JSONObject> = (0 until arr.length()).map { arr.getJSONObject(it) }
