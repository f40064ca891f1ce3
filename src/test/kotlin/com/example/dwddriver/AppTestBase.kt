package com.example.dwddriver

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.dwddriver.network.SignalRManager
import com.example.dwddriver.stub.StubBackend
import com.example.dwddriver.utils.SessionManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.UUID

/** Starts the stub backend for each test, points the app at it and starts from an empty session. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val backend = StubBackend()
    lateinit var baseUrl: String
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val session: SessionManager get() = SessionManager.getInstance(app)

    @Before fun startBackend() {
        baseUrl = backend.start()
        System.setProperty("dwd.baseUrl", baseUrl)
        session.clearSession()
        // FileProvider caches its roots per authority for the process; each test has its own storage folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stopBackend() {
        SignalRManager.removeListener()
        SignalRManager.disconnect()
        backend.shutdown()
        System.clearProperty("dwd.baseUrl")
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp threads). */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what (last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()})", condition())
    }

    /** Waits until the screens' requests have all been answered and their replies handled, so no late reply undoes a later one. */
    fun settle() {
        var seen = -1
        while (seen != backend.server.requestCount) {
            seen = backend.server.requestCount
            Thread.sleep(200)
            ShadowLooper.idleMainLooper()
        }
    }

    /** The next screen of this app that [from] started, once it has started one (other apps' intents are skipped). */
    fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        waitUntil("an activity to start") {
            next = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null }
            next != null
        }
        return next!!
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** A user the backend knows, with a driver profile unless [registered] is false, saved in the session. */
    fun signedInDriver(phone: String = "9876543210", registered: Boolean = true, approved: Boolean = false, serviceMode: Int = 1): String {
        val guid = UUID.randomUUID().toString()
        synchronized(backend) {
            backend.usersByPhone[phone] = guid
            if (registered) backend.drivers[guid] = StubBackend.Driver(guid, phone).apply {
                fullName = "Ravi Kumar"; city = "Agra"; this.serviceMode = serviceMode; this.approved = approved
            }
        }
        session.saveUser(guid, phone)
        session.saveServiceMode(serviceMode)
        return guid
    }

    /** A booking of this driver's, already started (pickup at noon, so no night charge). */
    fun tripInProgress(guid: String, serviceMode: Int = 1): Int {
        val noon = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        val id = admin("create-booking", JSONObject().put("pickupAddress", "Agra Fort").put("dropAddress", "Taj Mahal")
            .put("serviceMode", serviceMode).put("pickupTime", noon)).getInt("bookingId")
        synchronized(backend) {
            backend.bookings[id]!!.apply { driverGuid = guid; status = "InProgress"; isAccepted = true; isOnPickup = true; isArrived = true; arePhotosUploaded = true }
        }
        return id
    }

    /** The row at [position] of a list, once the list is laid out. */
    fun row(list: androidx.recyclerview.widget.RecyclerView, position: Int): android.view.View {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun clickRow(list: androidx.recyclerview.widget.RecyclerView, position: Int) = row(list, position).performClick()

    /** Answers the camera app's intent by writing a picture to the uri the screen handed it. */
    fun answerCamera(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val output = request.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(jpeg()) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
    }

    /** Makes a camera app resolvable, as on a phone. */
    fun installCamera() = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
        android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })

    /** A map for onMapReady, since no Play services run here: every delegate call is answered by a do-nothing proxy. */
    fun standInMap(): com.google.android.gms.maps.GoogleMap {
        com.google.android.gms.maps.CameraUpdateFactory.zza(standIn(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate::class.java))
        return com.google.android.gms.maps.GoogleMap(standIn(com.google.android.gms.maps.internal.IGoogleMapDelegate::class.java))
    }

    private fun <T> standIn(type: Class<T>): T = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, args ->
        when {
            m.name == "equals" -> proxy === args?.get(0)
            m.name == "hashCode" -> System.identityHashCode(proxy)
            m.returnType.isInterface -> standIn(m.returnType)
            m.returnType == java.lang.Boolean.TYPE -> false
            m.returnType == Integer.TYPE -> 0
            m.returnType == java.lang.Float.TYPE -> 0f
            m.returnType == java.lang.Double.TYPE -> 0.0
            m.returnType == java.lang.Long.TYPE -> 0L
            else -> null
        }
    })

    /** POSTs to the stub's admin/customer side and returns its reply. */
    fun admin(path: String, body: JSONObject? = null): JSONObject =
        OkHttpClient().newCall(Request.Builder().url(baseUrl + "api/admin/" + path)
            .post((body?.toString() ?: "").toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()) }

    /** A picture file behind the app's FileProvider, as a gallery or camera app would hand it over. */
    fun imageUri(name: String): Uri {
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
        file.parentFile!!.mkdirs()
        file.writeBytes(jpeg())
        return FileProvider.getUriForFile(app, "com.example.dwddriver.provider", file)
    }

    /** A small real JPEG. */
    fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Answers the activity's last started-for-result intent (picker, camera) with [data]. */
    fun answer(activity: Activity, data: Intent?, resultCode: Int = Activity.RESULT_OK) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        ShadowLooper.idleMainLooper()
    }
}
