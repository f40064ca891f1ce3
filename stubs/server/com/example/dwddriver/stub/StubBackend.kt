// A small working replacement of the ride-service backend (REST under api/...) and of its SignalR
// hub (bookingHub), which can't be had here. It keeps its state in memory and computes every answer
// from what it was sent. Built on OkHttp's MockWebServer (HTTP and the WebSocket upgrade).
// Run it alone with the README's command; tests start it in-process.
package com.example.dwddriver.stub

import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.round

class StubBackend {

    class Driver(val guid: String, val phone: String) {
        var fullName = ""
        var city = ""
        var address = ""
        var aadhaar = ""
        var dl = ""
        var serviceMode = 1
        var approved = false
        var available = false
        var profileImage = ""
        val documents = mutableMapOf<String, ByteArray>()
        var lastLocation: JSONObject? = null
        var earnings = 0.0
    }

    class Vehicle(val id: Int, val driverGuid: String, val regNo: String, val brand: String, val model: String,
                  val categoryId: Int, val seats: Int, val rcPhoto: ByteArray) {
        var verified = false
    }

    class Booking(val id: Int, val info: JSONObject) {
        val serviceMode = info.optInt("serviceMode", 1)
        val pickupTime = info.optLong("pickupTime", System.currentTimeMillis())
        var status = "Pending"
        var driverGuid: String? = null
        var isAccepted = false
        var isOnPickup = false
        var isArrived = false
        var arePhotosUploaded = false
        var areEndPhotosUploaded = false
        val photos = mutableMapOf<String, ByteArray>()
        val declines = mutableListOf<JSONObject>()
        var bill: JSONObject? = null
        val open get() = status == "Pending"
    }

    // Tariff: the base fare covers BASE_KM; each km beyond costs PER_KM; pickups from 22:00 to 05:59
    // add NIGHT_RATE of the fare.
    companion object {
        const val BASE_FARE = 300.0
        const val BASE_KM = 10
        const val PER_KM = 15.0
        const val NIGHT_RATE = 0.25
        private const val RS = '\u001e'
    }

    // State, guarded by this object's lock
    val usersByPhone = mutableMapOf<String, String>()
    val devices = mutableMapOf<String, JSONObject>()
    val drivers = mutableMapOf<String, Driver>()
    val vehicles = mutableListOf<Vehicle>()
    val bookings = linkedMapOf<Int, Booking>()
    val images = mutableMapOf<String, ByteArray>()
    private var nextBookingId = 1001
    private var nextVehicleId = 1

    // Hub connections and the groups each joined
    private val sockets = mutableMapOf<WebSocket, MutableSet<String>>()
    private val pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-ping").apply { isDaemon = true } }

    val server = MockWebServer()

    /** Starts on the loopback address and returns the base URL, ending with "/". */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: Refusal) {
                reply(e.code, e.body)
            } catch (e: Exception) {
                reply(400, fail("Bad request: ${e.message}"))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // Every connection gets a ping record (type 6) every 10 seconds, even before its handshake
        // and whether or not other messages went out; an ASP.NET Core SignalR hub by default pings
        // only after 15 seconds without other traffic.
        pinger.scheduleAtFixedRate({ broadcast(null, JSONObject().put("type", 6)) }, 10, 10, TimeUnit.SECONDS)
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() {
        pinger.shutdownNow()
        synchronized(this) { sockets.keys.toList() }.forEach { it.close(1000, null) }
        server.close()
    }

    /** A request the rules refuse: its HTTP status and message. */
    class Refusal(val code: Int, val body: JSONObject) : Exception(body.optString("message"))

    private fun refuse(code: Int, message: String): Nothing = throw Refusal(code, fail(message))

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath.lowercase().trimEnd('/')
        val seg = path.split('/').filter { it.isNotEmpty() }
        return when {
            seg.firstOrNull() == "bookinghub" -> hub(req, seg)
            seg.firstOrNull() == "uploads" -> synchronized(this) { images[path] }
                ?.let { MockResponse().setResponseCode(200).addHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) }
                ?: refuse(404, ("No such file"))
            seg.size >= 3 && seg[0] == "api" -> reply(200, synchronized(this) { api(req, seg[1], seg[2], seg.getOrNull(3), url) })
            else -> reply(404, fail("Not found"))
        }
    }

    private fun api(req: RecordedRequest, area: String, action: String, arg: String?, url: HttpUrl): JSONObject {
        val q = { name: String -> url.queryParameter(name) ?: "" }
        return when ("$area/$action") {
            // ---- app users ----
            "appuser/login" -> json(req).let { b ->
                val phone = b.optString("PhoneNumber")
                if (phone.filter { it.isDigit() }.length < 10) refuse(400, ("Invalid phone number"))
                devices[phone] = b
                ok("Device synced")
            }
            "appuser/verify-otp" -> json(req).let { b ->
                val phone = b.optString("PhoneNumber")
                // The sign-in token names the number it verified (E.164); it must be this phone.
                val verified = b.optString("authToken").substringBefore(':')
                if (phone.length < 10 || !verified.endsWith(phone.takeLast(10))) refuse(401, ("Token does not match the phone number"))
                val guid = usersByPhone.getOrPut(phone) { UUID.randomUUID().toString() }
                devices[phone] = b
                ok("OTP verified").put("userId", guid)
                    .put("data", JSONObject().put("serviceMode", drivers[guid]?.serviceMode ?: 1))
            }
            "appuser/get-driver-profile" -> drivers[arg]?.let { d ->
                ok("Profile").put("fullName", d.fullName).put("phoneNumber", d.phone).put("city", d.city)
                    .put("address", d.address).put("aadhaarNumber", d.aadhaar).put("panNumber", "")
                    .put("drivingLicenseNumber", d.dl).put("profileImage", d.profileImage)
            } ?: refuse(404, ("Driver not found"))
            "appuser/update-driver-profile" -> json(req).let { b ->
                val d = drivers[b.optString("userGuid")] ?: refuse(404, ("Driver not found"))
                if (b.optString("fullName").isBlank() || b.optString("city").isBlank()) refuse(400, ("Name and city are required"))
                d.fullName = b.getString("fullName"); d.city = b.getString("city"); d.address = b.optString("address")
                ok("Profile updated")
            }
            "appuser/upload-profile-image" -> multipart(req).let { (fields, files) ->
                val d = drivers[fields["userGuid"]] ?: refuse(404, ("Driver not found"))
                val bytes = files["image"] ?: refuse(400, ("Image missing"))
                val stored = "/uploads/profile/${d.guid}-${System.currentTimeMillis()}.jpg"
                images[stored] = bytes
                d.profileImage = stored
                ok("Image uploaded").put("profileImage", stored)
            }

            // ---- registration ----
            "driverapi/complete-profile" -> multipart(req).let { (f, files) ->
                val errors = JSONObject()
                fun need(ok: Boolean, field: String, msg: String) { if (!ok) errors.put(field, JSONArray().put(msg)) }
                val guid = f["DriverGuid"].orEmpty()
                val mode = f["ServiceMode"]?.toIntOrNull() ?: 0
                need(usersByPhone.containsValue(guid), "DriverGuid", "Unknown user")
                need(!f["FullName"].isNullOrBlank(), "FullName", "Full name is required")
                need(!f["City"].isNullOrBlank(), "City", "City is required")
                need(f["AadhaarNumber"]?.matches(Regex("\\d{12}")) == true, "AadhaarNumber", "Aadhaar must be 12 digits")
                need(!f["DrivingLicenseNumber"].isNullOrBlank(), "DrivingLicenseNumber", "DL number is required")
                need(mode == 1 || mode == 2, "ServiceMode", "Service mode must be 1 or 2")
                for (doc in listOf("AadhaarFront", "AadhaarBack", "DlFront", "DlBack") + if (mode == 2) listOf("RcPhoto") else emptyList())
                    need(files[doc] != null, doc, "$doc is required")
                if (errors.length() > 0) throw Refusal(400, JSONObject().put("success", false).put("errors", errors))
                val d = drivers.getOrPut(guid) { Driver(guid, f["PhoneNumber"].orEmpty()) }
                d.fullName = f.getValue("FullName"); d.city = f.getValue("City")
                d.aadhaar = f.getValue("AadhaarNumber"); d.dl = f.getValue("DrivingLicenseNumber"); d.serviceMode = mode
                d.documents.putAll(files)
                ok("Profile submitted for approval")
            }

            // ---- driver status ----
            "driverapi/validate-driver" -> drivers[json(req).optString("UserId")]?.let { d ->
                ok("Driver found").put("isActive", d.approved).put("isAvailable", d.available)
                    .put("fullName", d.fullName).put("serviceMode", d.serviceMode)
            } ?: refuse(404, ("Driver not registered"))
            "driverapi/set-availability" -> json(req).let { b ->
                val d = drivers[b.optString("UserId")] ?: refuse(404, ("Driver not registered"))
                if (!d.approved) refuse(403, ("Driver is not approved yet"))
                d.available = b.optBoolean("IsAvailable")
                ok(if (d.available) "You are online" else "You are offline")
            }
            "driverapi/update-location" -> json(req).let { b ->
                val d = drivers[b.optString("UserId")] ?: refuse(404, ("Driver not registered"))
                d.lastLocation = b
                ok("Location updated")
            }
            "driverapi/check-active-trip" -> ok("Checked").put("hasActiveTrip", activeTrip(arg.orEmpty()) != null)
            "driverapi/get-active-trip" -> ok("Active trip").put("data", activeTrip(q("driverGuid"))?.let { tripJson(it) } ?: JSONObject.NULL)

            // ---- offers and duty stages ----
            "driverapi/decline-offer" -> json(req).let { b ->
                val bk = bookings[b.optInt("bookingId")] ?: refuse(404, ("Booking not found"))
                val guid = b.optString("driverGuid")
                bk.declines.add(b)
                // An assigned duty that is declined before it starts goes back to the open pool.
                if (bk.driverGuid == guid && bk.status == "Assigned") {
                    bk.driverGuid = null; bk.status = "Pending"; bk.isAccepted = false
                }
                ok("Offer declined")
            }
            "driverapi/accept-duty" -> accept(q("bookingId").toIntOrNull() ?: 0, q("driverGuid"))
            "bookings/accept-booking" -> json(req).let { accept(it.optInt("bookingId"), it.optString("driverGuid")) }
            "driverapi/go-to-pickup" -> stage(q("bookingId"), { it.isAccepted && !it.isOnPickup }, "Duty is not accepted") { it.isOnPickup = true }
            "driverapi/arrived" -> stage(q("bookingId"), { it.isOnPickup && !it.isArrived }, "Not on the way to pickup") { it.isArrived = true }
            "driverapi/upload-trip-photos" -> multipart(req).let { (f, files) ->
                val bk = bookings[f["BookingId"]?.toIntOrNull()] ?: refuse(404, ("Booking not found"))
                if (!bk.isArrived || bk.status != "Assigned") refuse(409, ("Photos are taken after arriving at pickup"))
                val names = listOf("Photo1", "Photo2", "Photo3", "Photo4", "Selfie")
                names.firstOrNull { files[it] == null }?.let { refuse(400, ("$it is missing")) }
                names.forEach { bk.photos["start-$it"] = files.getValue(it) }
                bk.arePhotosUploaded = true
                ok("Photos uploaded")
            }
            "driverapi/start-trip" -> stage(q("bookingId"), { it.isArrived && it.status == "Assigned" && (it.serviceMode == 2 || it.arePhotosUploaded) },
                "Trip can't start at this stage") { it.status = "InProgress" }
            "driverapi/upload-end-trip-photos" -> multipart(req).let { (f, files) ->
                val bk = bookings[f["BookingId"]?.toIntOrNull()] ?: refuse(404, ("Booking not found"))
                if (bk.status != "InProgress") refuse(409, ("Trip is not in progress"))
                val names = listOf("Photo1", "Photo2", "Photo3", "Photo4")
                names.firstOrNull { files[it] == null }?.let { refuse(400, ("$it is missing")) }
                names.forEach { bk.photos["end-$it"] = files.getValue(it) }
                bk.areEndPhotosUploaded = true
                ok("End photos uploaded")
            }
            "bookings/end-trip" -> json(req).let { b -> endTrip(b) }
            "bookings/get-bill-details" -> bookings[arg?.toIntOrNull()]?.bill?.let { JSONObject(it.toString()).put("success", true) }
                ?: refuse(404, ("Bill not found"))
            "bookings/driver-earnings-history" -> {
                val done = bookings.values.filter { it.driverGuid == q("driverGuid") && it.bill != null }
                val rows = JSONArray()
                done.forEach { rows.put(JSONObject().put("bookingId", it.id).put("tripDate", it.bill!!.getString("tripDate")).put("finalAmount", it.bill!!.getDouble("finalAmount"))) }
                ok("History").put("data", rows).put("totalEarnings", done.sumOf { it.bill!!.getDouble("finalAmount") })
            }
            "bookings/available-bookings" -> {
                val mode = q("serviceMode").toIntOrNull() ?: 1
                val rows = JSONArray()
                bookings.values.filter { it.open && it.serviceMode == mode }.forEach { rows.put(bookingRow(it)) }
                ok("Available bookings").put("data", rows)
            }

            // ---- vehicles ----
            "driverapi/my-vehicles" -> ok("Vehicles").put("data", JSONArray().apply {
                vehicles.filter { it.driverGuid == q("driverGuid") }.forEach {
                    put(JSONObject().put("id", it.id).put("brand", it.brand).put("model", it.model).put("regNo", it.regNo).put("isVerified", it.verified))
                }
            })
            "driverapi/add-vehicle" -> multipart(req).let { (f, files) ->
                val guid = f["DriverGuid"].orEmpty()
                if (drivers[guid] == null) refuse(404, ("Driver not registered"))
                val regNo = f["RegistrationNumber"].orEmpty().uppercase()
                if (regNo.isBlank() || f["Brand"].isNullOrBlank() || f["ModelName"].isNullOrBlank()) refuse(400, ("Registration, brand and model are required"))
                if (vehicles.any { it.regNo == regNo }) refuse(409, ("Vehicle $regNo is already registered"))
                val rc = files["RcPhoto"] ?: refuse(400, ("RC photo is required"))
                vehicles.add(Vehicle(nextVehicleId++, guid, regNo, f.getValue("Brand"), f.getValue("ModelName"),
                    f["CategoryId"]?.toIntOrNull() ?: 0, f["SeatingCapacity"]?.toIntOrNull() ?: 0, rc))
                ok("Vehicle submitted for verification")
            }

            // ---- the other sides of the service (admin, customer) ----
            "admin/approve-driver" -> drivers[q("driverGuid")]?.let { it.approved = true; ok("Driver approved") } ?: refuse(404, ("Driver not found"))
            "admin/verify-vehicle" -> vehicles.firstOrNull { it.id == q("vehicleId").toIntOrNull() }?.let { it.verified = true; ok("Vehicle verified") }
                ?: refuse(404, ("Vehicle not found"))
            "admin/create-booking" -> json(req).let { b ->
                if (b.optString("pickupAddress").isBlank() || b.optString("dropAddress").isBlank()) refuse(400, ("Pickup and drop are required"))
                val bk = Booking(nextBookingId++, b)
                bookings[bk.id] = bk
                sendToGroup("pool-${bk.serviceMode}", "IncomingOffer", offer(bk))
                ok("Booking created").put("bookingId", bk.id)
            }
            "admin/assign-booking" -> {
                val bk = bookings[q("bookingId").toIntOrNull()] ?: refuse(404, ("Booking not found"))
                val guid = q("driverGuid")
                if (drivers[guid]?.approved != true) refuse(409, ("Driver is not approved"))
                if (!bk.open) refuse(409, ("Booking is ${bk.status}"))
                bk.driverGuid = guid; bk.status = "Assigned"
                sendToGroup("user-$guid", "NewBookingAssigned", offer(bk))
                ok("Booking assigned")
            }
            "admin/cancel-booking" -> {
                val bk = bookings[q("bookingId").toIntOrNull()] ?: refuse(404, ("Booking not found"))
                if (bk.status == "Completed" || bk.status == "Cancelled") refuse(409, ("Booking is ${bk.status}"))
                bk.status = "Cancelled"
                val payload = JSONObject().put("bookingId", bk.id)
                bk.driverGuid?.let { sendToGroup("user-$it", "TripCancelledByCustomer", payload) }
                    ?: sendToGroup("pool-${bk.serviceMode}", "TripCancelledByCustomer", payload)
                ok("Booking cancelled")
            }
            else -> refuse(404, "No route for $area/$action")
        }
    }

    // ---- rules ----

    private fun accept(bookingId: Int, guid: String): JSONObject {
        val bk = bookings[bookingId] ?: refuse(404, ("Booking not found"))
        if (drivers[guid]?.approved != true) refuse(403, ("Driver is not approved"))
        if (bk.driverGuid == guid && bk.status == "Assigned") {
            bk.isAccepted = true
            return ok("Duty accepted")
        }
        if (!bk.open) refuse(409, ("Booking already taken or closed"))
        if (activeTrip(guid) != null) refuse(409, ("Finish your active trip first"))
        bk.driverGuid = guid; bk.status = "Assigned"; bk.isAccepted = true
        return ok("Booking accepted")
    }

    private fun stage(id: String, allowed: (Booking) -> Boolean, refusal: String, apply: (Booking) -> Unit): JSONObject {
        val bk = bookings[id.toIntOrNull()] ?: refuse(404, ("Booking not found"))
        if (!allowed(bk)) refuse(409, (refusal))
        apply(bk)
        return ok("Status updated")
    }

    private fun endTrip(b: JSONObject): JSONObject {
        val bk = bookings[b.optInt("BookingId")] ?: refuse(404, ("Booking not found"))
        if (bk.driverGuid != b.optString("DriverGuid")) refuse(403, ("This trip belongs to another driver"))
        if (bk.status != "InProgress") refuse(409, ("Trip is not in progress"))
        if (bk.serviceMode == 1 && !bk.areEndPhotosUploaded) refuse(409, ("End-trip photos are required"))
        // The app starts its odometer at 0, so the end reading is the distance driven.
        val km = max(b.optInt("EndOdometer") - bk.info.optInt("startOdometer", 0), 0)
        val extraKm = round2(max(km - BASE_KM, 0) * PER_KM)
        val hour = Calendar.getInstance().apply { timeInMillis = bk.pickupTime }.get(Calendar.HOUR_OF_DAY)
        val night = if (hour >= 22 || hour < 6) round2((BASE_FARE + extraKm) * NIGHT_RATE) else 0.0
        val toll = b.optDouble("TollCharges", 0.0)
        val parking = b.optDouble("ParkingCharges", 0.0)
        val bill = JSONObject().put("bookingId", bk.id).put("totalDistance", km).put("baseFare", BASE_FARE)
            .put("extraKmCharge", extraKm).put("nightCharge", night).put("toll", toll).put("parking", parking)
            .put("finalAmount", round2(BASE_FARE + extraKm + night + toll + parking))
            .put("paymentMode", bk.info.optString("paymentMode", "CASH"))
            .put("tripDate", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(java.util.Date()))
        bk.bill = bill
        bk.status = "Completed"
        drivers[bk.driverGuid]?.let { it.earnings = round2(it.earnings + bill.getDouble("finalAmount")) }
        return ok("Trip completed. Collect ₹${bill.getDouble("finalAmount")}").put("billDetails", bill)
    }

    private fun activeTrip(guid: String) = bookings.values.firstOrNull { it.driverGuid == guid && (it.status == "Assigned" || it.status == "InProgress") }

    private fun tripJson(bk: Booking) = JSONObject().put("bookingId", bk.id).put("status", bk.status)
        .put("pickupTime", bk.pickupTime)
        .put("customerName", bk.info.optString("customerName")).put("customerPhone", bk.info.optString("customerPhone"))
        .put("pickupLocation", bk.info.optString("pickupAddress")).put("dropLocation", bk.info.optString("dropAddress"))
        .put("pickupLat", bk.info.optDouble("pickupLat", 0.0)).put("pickupLng", bk.info.optDouble("pickupLng", 0.0))
        .put("dropLat", bk.info.optDouble("dropLat", 0.0)).put("dropLng", bk.info.optDouble("dropLng", 0.0))
        .put("dts", JSONObject().put("isAccepted", bk.isAccepted).put("isOnPickup", bk.isOnPickup)
            .put("isArrived", bk.isArrived).put("arePhotosUploaded", bk.arePhotosUploaded))

    private fun bookingRow(bk: Booking) = JSONObject().put("bookingId", bk.id)
        .put("customerName", bk.info.opt("customerName") ?: JSONObject.NULL).put("customerPhone", bk.info.opt("customerPhone") ?: JSONObject.NULL)
        .put("pickupAddress", bk.info.getString("pickupAddress")).put("dropAddress", bk.info.getString("dropAddress"))
        .put("pickupDateTime", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(java.util.Date(bk.pickupTime)))
        .put("status", bk.status).put("pickupLat", bk.info.optDouble("pickupLat", 0.0)).put("pickupLng", bk.info.optDouble("pickupLng", 0.0))
        .put("serviceMode", bk.serviceMode.toString())

    private fun offer(bk: Booking) = JSONObject().put("bookingId", bk.id)
        .put("pickupAddress", bk.info.getString("pickupAddress")).put("dropAddress", bk.info.getString("dropAddress"))
        .apply { bk.info.optJSONObject("vehicle")?.let { put("vehicle", it) } }

    // ---- SignalR hub: JSON protocol over WebSocket ----

    private fun hub(req: RecordedRequest, seg: List<String>): MockResponse = when {
        // Negotiate is answered for any HTTP method and offers only WebSockets, with the
        // connection id reused as the token; an ASP.NET Core SignalR server answers POST, by
        // default also offers ServerSentEvents and LongPolling, and issues a token distinct from
        // the id.
        seg.getOrNull(1) == "negotiate" -> {
            val token = UUID.randomUUID().toString()
            reply(200, JSONObject().put("negotiateVersion", 1).put("connectionId", token).put("connectionToken", token)
                .put("availableTransports", JSONArray().put(JSONObject().put("transport", "WebSockets")
                    .put("transferFormats", JSONArray().put("Text").put("Binary")))))
        }
        // Any WebSocket upgrade is accepted without looking at the id query parameter, while a
        // SignalR server answers an id it did not issue with 404.
        req.getHeader("Upgrade").equals("websocket", ignoreCase = true) -> MockResponse().withWebSocketUpgrade(HubSocket())
        else -> reply(400, fail("WebSocket transport only"))
    }

    private inner class HubSocket : WebSocketListener() {
        private var handshakeDone = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StubBackend) { sockets[webSocket] = mutableSetOf() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            for (record in text.split(RS).filter { it.isNotBlank() }) {
                val msg = JSONObject(record)
                if (!handshakeDone) {
                    handshakeDone = true
                    // Only the protocol name is checked, not its version, and only json passes; a
                    // SignalR hub can also speak MessagePack when that is configured.
                    val supported = msg.optString("protocol") == "json"
                    // After an error reply the connection stays open and later records are handled
                    // as messages, whereas a SignalR server closes the connection after a failed
                    // handshake.
                    webSocket.send((if (supported) "{}" else JSONObject().put("error", "Only the json protocol is supported").toString()) + RS)
                    continue
                }
                // Records other than invocations (1) and close (7) are dropped, so stream
                // invocations and cancellations get no answer, unlike a hub, which runs or rejects
                // them.
                when (msg.optInt("type")) {
                    1 -> invoke(webSocket, msg)
                    7 -> webSocket.close(1000, null)
                }
            }
        }

        // The Java client sends its records as binary frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        private fun invoke(webSocket: WebSocket, msg: JSONObject) {
            val args = msg.optJSONArray("arguments") ?: JSONArray()
            synchronized(this@StubBackend) {
                val groups = sockets[webSocket] ?: return
                when (msg.optString("target")) {
                    "JoinAvailablePool" -> groups.add("pool-${args.optInt(0)}")
                    "LeaveAvailablePool" -> groups.remove("pool-${args.optInt(0)}")
                    "JoinUserGroup" -> groups.add("user-${args.optString(0)}")
                }
            }
            // An invocation that expects an answer gets a completion without a result.
            msg.optString("invocationId").takeIf { it.isNotEmpty() }?.let {
                // The completion never carries a result or an error, even for a target the switch
                // above does not know; a SignalR hub returns a method's value as the result and
                // answers an unknown method with an error.
                webSocket.send(JSONObject().put("type", 3).put("invocationId", it).toString() + RS)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let { }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { forget(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { forget(webSocket) }
        private fun forget(webSocket: WebSocket) = synchronized(this@StubBackend) { sockets.remove(webSocket) }
    }

    /** Each payload goes out as a JSON object argument, as a hub serializes an object. */
    private fun sendToGroup(group: String, target: String, payload: JSONObject) =
        broadcast(group, JSONObject().put("type", 1).put("target", target).put("arguments", JSONArray().put(payload)))

    private fun broadcast(group: String?, message: JSONObject) {
        val targets = synchronized(this) { sockets.filter { group == null || group in it.value }.keys.toList() }
        targets.forEach { it.send(message.toString() + RS) }
    }

    /** True when some hub connection has joined the group. */
    fun hasGroup(group: String) = synchronized(this) { sockets.values.any { group in it } }

    // ---- plumbing ----

    private fun json(req: RecordedRequest) = JSONObject(req.body.readUtf8().ifEmpty { "{}" })

    /** Form fields and file parts of a multipart/form-data body. */
    private fun multipart(req: RecordedRequest): Pair<Map<String, String>, Map<String, ByteArray>> {
        val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        require(!boundary.isNullOrEmpty()) { "multipart body expected" }
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, ByteArray>()
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val bytes = part.body.readByteArray()
                if ("filename=" in disposition) files[name] = bytes else fields[name] = String(bytes)
            }
        }
        return fields to files
    }

    private fun ok(message: String) = JSONObject().put("success", true).put("message", message)
    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)
    private fun round2(v: Double) = round(v * 100) / 100

    private fun reply(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

/** Starts the stub on 127.0.0.1 (port from the first argument, default 8080) and keeps it running. */
fun main(args: Array<String>) {
    val backend = StubBackend()
    val url = backend.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub backend listening at $url")
    Thread.currentThread().join()
}
