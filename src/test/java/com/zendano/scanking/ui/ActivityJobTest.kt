package com.zendano.scanking.ui

import android.app.Activity
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.zendano.scanking.LoopbackServer
import com.zendano.scanking.widget.LoadingDialog
import java.time.Duration
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the activity job tests share: the statics a new process starts with, and the main looper's pace. */
abstract class ActivityJobTest {
    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshProcess() {
        // Robolectric keeps app statics from test to test, while each test gets new storage
        LoadingDialog.setInstance(null)
        CheckOrderActivity.userVip = 0
        // FileProvider keeps the root of the first test's external storage
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The path is rebuilt from this test's external storage.
        SplashActivity.scankingpath = Environment.getExternalStorageDirectory().path + "/scanking"
        LoopbackServer.start()
    }

    /** Runs the main looper with its clock a frame on, so that layout passes run too. */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Idles until [get] gives a value: okhttp's and the recognisers' callbacks post from their threads. */
    protected fun <T : Any> waitFor(get: () -> T?): T {
        // The 30-second deadline is real time. check throws IllegalStateException("timed out")
        // once it passes.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives background threads real time to post.
            Thread.sleep(20)
        }
    }

    /**
     * takeIf turns false into null, so waitFor keeps polling.
     */
    protected fun waitUntil(done: () -> Boolean) = waitFor { done().takeIf { it } }
    protected fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }
    /**
     * nextStartedActivity removes the intent it returns, and gives null when none is left. Each
     * call therefore sees a new start.
     */
    protected fun started() = shadowOf(app).nextStartedActivity
    protected fun <T : View> Activity.view(id: Int) = findViewById<T>(id)!!
    protected fun Activity.click(id: Int) = view<View>(id).performClick().also { idle() }
    protected fun Activity.text(id: Int) = view<TextView>(id).text.toString()
}
