package com.zendano.scanking

import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf

/** Waits for [condition], letting Compose apply state writes and idle between looks: CameraX, the file observer and the screens' jobs answer from other threads. */
fun ComposeTestRule.waitFor(seconds: Int = 20, condition: () -> Boolean) {
    // The deadline is checked only between looks, so a slow condition can run past it.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // Throws IllegalStateException("timed out") once the deadline has passed.
        check(System.currentTimeMillis() < end) { "timed out" }
        // what the jobs wrote from their threads, in case Compose's own notifier is behind
        Snapshot.sendApplyNotifications()
        waitForIdle()
        // Gives the other threads a moment between looks.
        Thread.sleep(10)
    }
}

/**
 * Closes a screen that runs the camera. Its background jobs end with state writes: they are applied
 * and Compose's main dispatcher runs, or no later test's Compose idles.
 */
fun closeScreen(scenario: ActivityScenario<*>?) {
    scenario?.close()
    // Waits for CameraX to release the camera, so the next test can bind it again.
    ProcessCameraProvider.shutdown().get()
    // Leaves the jobs time to make their last writes before those writes are applied.
    Thread.sleep(300)
    Snapshot.sendApplyNotifications()
    // Runs the queued main-looper work, which includes Compose's main dispatcher.
    shadowOf(Looper.getMainLooper()).idle()
}
