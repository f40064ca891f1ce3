/*
 * Wraps the driver app's server calls: trip lifecycle steps, location pings, photo and document
 * uploads, bills, earnings, profile and vehicles. Most methods build a JSON body, a multipart form
 * or a query string and send it to one of three base paths built from AppConfig.baseUrl. They
 * enqueue the request on one OkHttpClient and hand the caller's lambda to a callback object for
 * that endpoint, which handles the response. Enqueueing returns at once, so no result ever comes
 * back as a return value. The end-of-trip flow is a chain: uploadEndTripPhotos runs first, then
 * endTrip through completeTrip, and each step starts only from the previous step's callback.
 */
package com.example.dwddriver.network

import android.content.Context
import android.net.Uri
import com.example.dwddriver.config.AppConfig
import com.example.dwddriver.models.BookingModel
import com.example.dwddriver.ui.vehicles.VehicleModel
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Each instance builds and owns its own OkHttpClient, and with it a connection pool, so every call
 * made through one instance shares those connections.
 */
class DriverApi {

    /**
     * Every JSON body in this class uses this type; the multipart uploads set a type per part
     * instead.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * The write timeout counts idle time between writes, not total time, so a slow photo upload
     * fails only if no bytes move for 20 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The three bases are plain string concatenation, so AppConfig.baseUrl must end with a slash
     * for a path like "api/DriverApi/validate-driver" to join correctly.
     */
    private val DRIVER_BASE_URL = AppConfig.baseUrl + "api/DriverApi/"
    private val BOOKING_BASE_URL = AppConfig.baseUrl + "api/Bookings/"
    private val BASE_URL_AUTH = AppConfig.baseUrl + "api/appuser/"

    /**
     * Posts {"UserId": userGuid}; how the five callback values are filled is up to
     * ValidateDriverCallback, not this method.
     */
    fun validateDriver(userGuid: String, callback: (Boolean, Boolean, Boolean, String, Int) -> Unit) {

        val json = JSONObject().apply { put("UserId", userGuid) }

        val request = Request.Builder()
            .url(DRIVER_BASE_URL + "validate-driver")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        client.newCall(request).enqueue(ValidateDriverCallback(callback))
    }

    /**
     * The guid is a path segment of a GET with no body.
     */
    fun checkActiveTrip(userGuid: String, callback: (Boolean) -> Unit) {
        val request = Request.Builder()
            .url(DRIVER_BASE_URL + "check-active-trip/$userGuid")
            .get()
            .build()
        client.newCall(request).enqueue(CheckActiveTripCallback(callback))
    }

    /**
     * Uses the same UserId key as validateDriver, plus the IsAvailable boolean.
     */
    fun setAvailability(userGuid: String, isAvailable: Boolean, callback: (Boolean, String) -> Unit) {
        val json = JSONObject().apply {
            put("UserId", userGuid)
            put("IsAvailable", isAvailable)
        }
        val request = Request.Builder()
            .url(DRIVER_BASE_URL + "set-availability")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).enqueue(SetAvailabilityCallback(callback))
    }

    /**
     * Takes no callback, so the caller never learns whether a ping was stored. IsActive is always
     * sent as true. Timestamp is device epoch milliseconds taken when the body is built, not when
     * OkHttp actually sends it.
     */
    fun updateLocation(userGuid: String, bookingId: Int, lat: Double, lng: Double, runningDistanceKm: Float) {
        val json = JSONObject().apply {
            put("UserId", userGuid)
            put("BookingId", bookingId)
            put("Latitude", lat)
            put("Longitude", lng)
            put("IsActive", true)
            put("RunningDistanceKm", runningDistanceKm)
            put("Timestamp", System.currentTimeMillis())
        }
        val request = Request.Builder()
            .url(DRIVER_BASE_URL + "update-location")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).enqueue(UpdateLocationCallback())
    }

    /**
     * This body uses camelCase keys, unlike the PascalCase driver bodies above.
     * responseTimeSeconds is passed through as given, e.g. 12.5 for an offer declined after twelve
     * and a half seconds.
     */
    fun declineOffer(bookingId: Int, driverGuid: String, responseTimeSeconds: Double, reason: String, callback: (Boolean, String) -> Unit) {
        val json = JSONObject().apply {
            put("bookingId", bookingId)
            put("driverGuid", driverGuid)
            put("responseTimeSeconds", responseTimeSeconds)
            put("reason", reason)
        }
        val request = Request.Builder()
            .url(DRIVER_BASE_URL + "decline-offer")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).enqueue(DeclineOfferCallback(callback))
    }

    /**
     * Both ids travel in the query string rather than in a JSON body, unlike acceptBooking, which
     * sends the same pair as JSON.
     */
    fun acceptDuty(bookingId: Int, driverGuid: String, callback: (Boolean, String) -> Unit) {

        val url = "${DRIVER_BASE_URL}accept-duty?bookingId=$bookingId&driverGuid=$driverGuid"

        val request = Request.Builder()
            .url(url)
            .post("".toRequestBody(null))
            .build()

        client.newCall(request).enqueue(AcceptDutyCallback(callback))
    }

    /**
     * goToPickup, arrived and startTrip share one shape: bookingId in the query, a zero-length
     * POST body, and a result that is only a Boolean.
     */
    fun goToPickup(bookingId: Int, callback: (Boolean) -> Unit) {
        val url = "${DRIVER_BASE_URL}go-to-pickup?bookingId=$bookingId"
        val request = Request.Builder()
            .url(url)
            .post(ByteArray(0).toRequestBody(null))
            .build()

        client.newCall(request).enqueue(GoToPickupCallback(callback))
    }

    fun arrived(bookingId: Int, callback: (Boolean) -> Unit) {
        val url = "${DRIVER_BASE_URL}Arrived?bookingId=$bookingId"
        val request = Request.Builder()
            .url(url)
            .post(ByteArray(0).toRequestBody(null))
            .build()

        client.newCall(request).enqueue(ArrivedCallback(callback))
    }

    fun startTrip(bookingId: Int, callback: (Boolean) -> Unit) {
        val url = "${DRIVER_BASE_URL}start-trip?bookingId=$bookingId"
        val request = Request.Builder()
            .url(url)
            .post(ByteArray(0).toRequestBody(null))
            .build()

        client.newCall(request).enqueue(StartTripCallback(callback))
    }

    /**
     * All five images are read fully into memory on the calling thread before anything is sent.
     * The form carries BookingId plus Photo1 to Photo4 and Selfie. ProgressRequestBody wraps it so
     * that progressCallback is fed as the body is written.
     */
    fun uploadTripPhotos(
        bookingId: Int,
        uri1: Uri,
        uri2: Uri,
        uri3: Uri,
        uri4: Uri,
        selfieUri: Uri,
        context: Context,
        progressCallback: (Int) -> Unit,
        callback: (Boolean, String) -> Unit
    ) {
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("BookingId", bookingId.toString())

        // Any exception while reading ends the method with callback(false, "File read error") on
        // the caller's thread, before a request exists, so UploadTripPhotosCallback never runs for
        // that attempt.
        try {
            addTripPhotoToBuilder(context, bodyBuilder, "Photo1", uri1)
            addTripPhotoToBuilder(context, bodyBuilder, "Photo2", uri2)
            addTripPhotoToBuilder(context, bodyBuilder, "Photo3", uri3)
            addTripPhotoToBuilder(context, bodyBuilder, "Photo4", uri4)
            addTripPhotoToBuilder(context, bodyBuilder, "Selfie", selfieUri)
        } catch (e: Exception) {
            callback(false, "File read error")
            return
        }

        val multipartBody = bodyBuilder.build()

        val progressBody = ProgressRequestBody(multipartBody, progressCallback)

        val request = Request.Builder()
            .url(DRIVER_BASE_URL + "upload-trip-photos")
            .post(progressBody)
            .build()

        client.newCall(request).enqueue(UploadTripPhotosCallback(callback))
    }

    /**
     * If openInputStream returns null, the part is skipped without error and the form goes out
     * without that key. A stream that opens is read whole and attached as "<key>.jpg", e.g.
     * "Photo3" becomes "Photo3.jpg", typed image/jpeg whatever the file really is.
     */
    private fun addTripPhotoToBuilder(context: Context, builder: MultipartBody.Builder, key: String, uri: Uri) {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val bytes = input.readBytes()
            builder.addFormDataPart(key, "$key.jpg", bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
        }
    }

    /**
     * Same as uploadTripPhotos minus the Selfie part, posted to upload-end-trip-photos; a read
     * failure here reports "Image read failed" instead.
     */
    fun uploadEndTripPhotos(
        bookingId: Int,
        uri1: Uri,
        uri2: Uri,
        uri3: Uri,
        uri4: Uri,
        context: Context,
        progressCallback: (Int) -> Unit,
        callback: (Boolean, String) -> Unit
    ) {
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("BookingId", bookingId.toString())

        try {
            addEndTripPhotoToBuilder(context, bodyBuilder, "Photo1", uri1)
            addEndTripPhotoToBuilder(context, bodyBuilder, "Photo2", uri2)
            addEndTripPhotoToBuilder(context, bodyBuilder, "Photo3", uri3)
            addEndTripPhotoToBuilder(context, bodyBuilder, "Photo4", uri4)
        } catch (e: Exception) {
            callback(false, "Image read failed")
            return
        }

        val multipartBody = bodyBuilder.build()

        val progressBody = ProgressRequestBody(multipartBody, progressCallback)

        val request = Request.Builder()
            .url(DRIVER_BASE_URL + "upload-end-trip-photos")
            .post(progressBody)
            .build()

        client.newCall(request).enqueue(UploadEndTripPhotosCallback(callback))
    }

    /**
     * Behaves exactly like addTripPhotoToBuilder, including the silent skip when the stream is
     * null.
     */
    private fun addEndTripPhotoToBuilder(context: Context, builder: MultipartBody.Builder, key: String, uri: Uri) {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val bytes = input.readBytes()
            builder.addFormDataPart(key, "$key.jpg", bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
        }
    }

    /**
     * Posts to the Bookings base, not the driver base. toll and parking default to 0.0, and the
     * allowance and both discount fields are always sent as 0.0, so this client never supplies
     * those amounts.
     */
    fun endTrip(
        bookingId: Int,
        driverGuid: String,
        endOdometer: Int,
        toll: Double = 0.0,
        parking: Double = 0.0,
        callback: (Boolean, JSONObject?) -> Unit
    ) {
        val json = JSONObject().apply {
            put("BookingId", bookingId)
            put("DriverGuid", driverGuid)
            put("EndOdometer", endOdometer)
            put("TollCharges", toll)
            put("ParkingCharges", parking)
            put("DriverAllowance", 0.0)
            put("DiscountAmount", 0.0)
            put("DiscountPercent", 0.0)
        }

        val request = Request.Builder()
            .url(BOOKING_BASE_URL + "end-trip")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        client.newCall(request).enqueue(EndTripCallback(callback))
    }

    /**
     * Turns endTrip's JSON into a message. A null JSON gives "Server Error: Could not generate
     * bill.", while JSON with no "message" key gives "", because optString returns an empty
     * string, not null, for a missing key. The success flag passes through unchanged, and endKm is
     * sent as EndOdometer.
     */
    fun completeTrip(bookingId: Int, driverGuid: String, startKm: Int, endKm: Int, toll: Double = 0.0, parking: Double = 0.0, callback: (Boolean, String) -> Unit) {
        endTrip(bookingId, driverGuid, endKm, toll, parking) { success, json ->
            val message = json?.optString("message") ?: "Server Error: Could not generate bill."
            callback(success, message)
        }
    }

    // Uploads the end-of-trip photos first and only ends the trip once they are accepted
    fun endTripWithPhotosWorkflow(
        bookingId: Int,
        driverGuid: String,
        endKm: Int,
        toll: Double = 0.0,
        parking: Double = 0.0,
        uri1: Uri, uri2: Uri, uri3: Uri, uri4: Uri,
        context: Context,
        progressCallback: (Int) -> Unit = {},
        callback: (Boolean, String) -> Unit
    ) {
        // The end-trip request is built only after the upload reports back. If a photo cannot be
        // read, uploadEndTripPhotos answers synchronously, so the whole chain then finishes on the
        // caller's thread.
        uploadEndTripPhotos(bookingId, uri1, uri2, uri3, uri4, context, progressCallback) { photoSuccess, photoMessage ->
            onEndTripPhotosUploaded(bookingId, driverGuid, endKm, toll, parking, callback, photoSuccess, photoMessage)
        }
    }

    /**
     * Runs inside the upload callback and decides whether the chain goes on.
     */
    private fun onEndTripPhotosUploaded(
        bookingId: Int,
        driverGuid: String,
        endKm: Int,
        toll: Double,
        parking: Double,
        callback: (Boolean, String) -> Unit,
        photoSuccess: Boolean,
        photoMessage: String
    ) {
        if (photoSuccess) {
            // Photos are already on the server when this runs. A failed end-trip call therefore
            // leaves them uploaded, and the caller only sees the end-trip message.
            completeTrip(bookingId, driverGuid, 0, endKm, toll, parking, callback)
        } else {
            // Prefixes the upload message, e.g. a read failure reaches the caller as "Photo Upload
            // Failed: Image read failed".
            callback(false, "Photo Upload Failed: $photoMessage")
        }
    }

    /**
     * No method is set on the builder, so OkHttp's default GET is used; the guid goes in the
     * driverGuid query parameter.
     */
    fun getActiveTrip(userGuid: String, callback: (Boolean, JSONObject?) -> Unit) {
        val request = Request.Builder().url(DRIVER_BASE_URL + "get-active-trip?driverGuid=$userGuid").build()
        client.newCall(request).enqueue(GetActiveTripCallback(callback))
    }

    /**
     * fetchBillDetails and getBillDetailsById request the same URL and differ only in which
     * callback class reads the reply.
     */
    fun fetchBillDetails(bookingId: Int, callback: (Boolean, JSONObject?) -> Unit) {
        val request = Request.Builder().url(BOOKING_BASE_URL + "get-bill-details/$bookingId").build()
        client.newCall(request).enqueue(FetchBillDetailsCallback(callback))
    }

    fun getBillDetailsById(bookingId: Int, callback: (Boolean, JSONObject?) -> Unit) {
        val url = BOOKING_BASE_URL + "get-bill-details/$bookingId"
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(GetBillDetailsByIdCallback(callback))
    }

    /**
     * The history list and the Double passed to the callback are produced by
     * GetDriverHistoryCallback from the response.
     */
    fun getDriverHistory(driverGuid: String, callback: (Boolean, ArrayList<JSONObject>?, Double) -> Unit) {
        val request = Request.Builder().url(BOOKING_BASE_URL + "driver-earnings-history?driverGuid=$driverGuid").get().build()
        client.newCall(request).enqueue(GetDriverHistoryCallback(callback))
    }

    /**
     * Both helpers resolve endpoints against the appuser base, so only the profile methods that
     * use them reach that path.
     */
    private fun makeGetRequest(endpoint: String, callback: (Boolean, JSONObject?) -> Unit) {
        val request = Request.Builder().url(BASE_URL_AUTH + endpoint).get().build()
        client.newCall(request).enqueue(MakeGetRequestCallback(callback))
    }

    private fun makePostRequest(endpoint: String, jsonBody: JSONObject, callback: (Boolean, String?) -> Unit) {
        val requestBody = jsonBody.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(BASE_URL_AUTH + endpoint).post(requestBody).build()
        client.newCall(request).enqueue(MakePostRequestCallback(callback))
    }

    /**
     * Success needs both a delivered response and "success": true inside it; a missing field
     * counts as false. When the server says false, the response is still passed on so the caller
     * can read it. When the call itself fails, the caller gets null.
     */
    fun getProfile(userGuid: String, callback: (Boolean, JSONObject?) -> Unit) {
        makeGetRequest("get-driver-profile/$userGuid") { success, response ->
            if (success && response != null) {
                callback(response.optBoolean("success", false), response)
            } else {
                callback(false, null)
            }
        }
    }

    fun updateProfile(userGuid: String, fullName: String, city: String, address: String, callback: (Boolean, String) -> Unit) {
        val json = JSONObject().apply {
            put("userGuid", userGuid)
            put("fullName", fullName)
            put("city", city)
            put("address", address)
        }
        // A null message is replaced, so the caller always receives a non-null String.
        makePostRequest("update-driver-profile", json) { success, msg ->
            callback(success, msg ?: "Unknown Error")
        }
    }

    /**
     * The return inside run leaves uploadProfileImage itself, so a null stream reports "Image read
     * failed" once and sends nothing. Exceptions from opening or reading, such as a missing file,
     * are caught and reported with e.message, which can be null; hence the callback's nullable
     * String.
     */
    fun uploadProfileImage(userGuid: String, imageUri: Uri, context: Context, callback: (Boolean, String?) -> Unit) {
        try {
            val inputStream = context.contentResolver.openInputStream(imageUri)
            val bytes = inputStream?.use { it.readBytes() } ?: run {
                callback(false, "Image read failed")
                return
            }

            val requestBody = bytes.toRequestBody("image/*".toMediaTypeOrNull())

            val multipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userGuid", userGuid)
                .addFormDataPart("image", "profile.jpg", requestBody)
                .build()

            val request = Request.Builder()
                .url(BASE_URL_AUTH + "upload-profile-image")
                .post(multipartBody)
                .build()

            client.newCall(request).enqueue(UploadProfileImageCallback(callback))
        } catch (e: Exception) {
            callback(false, e.message)
        }
    }

    /**
     * serviceMode is sent as its raw integer; turning the reply into BookingModel items is done by
     * GetAvailableBookingsCallback.
     */
    fun getAvailableBookings(driverGuid: String, serviceMode: Int, callback: (Boolean, ArrayList<BookingModel>?) -> Unit) {
        val request = Request.Builder()
            .url("${BOOKING_BASE_URL}available-bookings?driverGuid=$driverGuid&serviceMode=$serviceMode")
            .get()
            .build()
        client.newCall(request).enqueue(GetAvailableBookingsCallback(callback))
    }

    fun acceptBooking(bookingId: Int, driverGuid: String, callback: (Boolean, String) -> Unit) {
        val json = JSONObject().apply {
            put("bookingId", bookingId)
            put("driverGuid", driverGuid)
        }
        val request = Request.Builder()
            .url(BOOKING_BASE_URL + "accept-booking")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).enqueue(AcceptBookingCallback(callback))
    }

    fun getMyVehicles(driverGuid: String, callback: (Boolean, List<VehicleModel>?) -> Unit) {
        val url = "${DRIVER_BASE_URL}my-vehicles?driverGuid=$driverGuid"
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(GetMyVehiclesCallback(callback))
    }

    /**
     * The RC image is read on the calling thread with no try/catch, so an exception from opening
     * or reading propagates to the caller instead of reaching callback. Only a null stream
     * produces "Failed to read RC Image file".
     */
    fun addVehicle(context: Context, driverGuid: String, regNo: String, brand: String, modelName: String, categoryId: Int, seatingCapacity: Int, rcUri: Uri, callback: (Boolean, String) -> Unit) {
        val contentResolver = context.contentResolver
        val inputStream = contentResolver.openInputStream(rcUri)
        val bytes = inputStream?.readBytes()
        inputStream?.close()

        if (bytes == null) {
            callback(false, "Failed to read RC Image file")
            return
        }

        // The part uses the type the resolver reports, or image/jpeg when it reports none. The
        // filename stays rc_document.jpg either way, e.g. a PNG goes out as image/png named
        // rc_document.jpg.
        val mimeType = contentResolver.getType(rcUri) ?: "image/jpeg"
        val fileBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())

        // Form fields are text, so the integer ids and capacity are sent as their decimal strings.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("DriverGuid", driverGuid)
            .addFormDataPart("RegistrationNumber", regNo)
            .addFormDataPart("Brand", brand)
            .addFormDataPart("ModelName", modelName)
            .addFormDataPart("CategoryId", categoryId.toString())
            .addFormDataPart("SeatingCapacity", seatingCapacity.toString())
            .addFormDataPart("RcPhoto", "rc_document.jpg", fileBody)
            .build()

        val url = DRIVER_BASE_URL + "add-vehicle"
        val request = Request.Builder().url(url).post(requestBody).build()
        client.newCall(request).enqueue(AddVehicleCallback(callback))
    }
}
