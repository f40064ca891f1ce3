package com.example.dwddriver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.dwddriver.stub.StubBackend
import com.example.dwddriver.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as Android would (its launcher, SplashActivity) under Robolectric against the stub
 * backend (started here unless -Ddwd.baseUrl names one), follows the screens it opens, prints the
 * one it reaches and saves a PNG of it. Not a test: run it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {

    @Test
    fun launch() {
        val backend = if (System.getProperty("dwd.baseUrl") == null) StubBackend() else null
        backend?.let { System.setProperty("dwd.baseUrl", it.start()) }
        println("Backend: ${System.getProperty("dwd.baseUrl")}")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Follow each screen the current one opens until none opens another.
        for (step in 0 until 10) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/screenshots/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Reached screen: ${activity.javaClass.simpleName}")
        println("Screenshot: ${png.absolutePath}")
        backend?.shutdown()
    }
}
