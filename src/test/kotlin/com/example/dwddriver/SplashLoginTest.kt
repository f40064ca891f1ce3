package com.example.dwddriver

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.example.dwddriver.ui.LoginActivity
import com.example.dwddriver.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashLoginTest {

    @Test
    fun splashWithoutSessionOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS)

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById<EditText>(R.id.etPhone))
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.btnGetOtp).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.llOtpSection).visibility)
    }
}
