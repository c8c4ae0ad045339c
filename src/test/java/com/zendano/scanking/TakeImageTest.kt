/*
 * Exercises the TakeImage capture screen: the capture result and its rotation, the flash cycle
 * kept in the "scanner" preferences, a capture with no camera bound, and the thumbnail count that
 * follows the image folder. FakeCamera.install feeds a JPEG to the camera before the content is
 * set.
 */
package com.zendano.scanking

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TakeImageTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Excludes the flash icon, which is also clickable, so the remaining clickable node is the
     * capture button.
     */
    private val captureButton get() = rule.onNode(hasClickAction() and !hasContentDescription("flash"))


    private fun awaitCamera() {
        // After the provider future is done, the follow-up waitForIdle lets any main-thread work
        // it posted finish before the click.
        rule.waitFor { ProcessCameraProvider.getInstance(rule.activity).isDone }
        rule.waitForIdle()
    }

    @After
    fun shutdown() {
        // Shuts the provider down so that the next test gets a fresh one rather than this test's.
        ProcessCameraProvider.shutdown().get()
    }

    @Test
    fun captureGivesBitmapAndRotation() {
        // the camera's JPEG: 400x300, left half red, EXIF orientation "turn 90"
        val picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            // The left half (x below 200) is red and the rest blue, so a sampled pixel shows
            // whether the image was turned or mirrored.
            for (x in 0 until 200) for (y in 0 until 300) setPixel(x, y, Color.RED)
        }
        FakeCamera.install(File(rule.activity.cacheDir, "camera.jpg").apply { saveJPEG(picture, 95, 90) })
        var received: Pair<Bitmap, Int>? = null
        rule.setContent { TakeImage({ received = it }) }
        awaitCamera()
        captureButton.performClick()
        rule.waitFor { received != null }
        val (bitmap, rotation) = received!!
        assertEquals(90, rotation)
        // The EXIF turn comes back only as the number 90; the bitmap keeps its 400x300 size.
        assertEquals(400 to 300, bitmap.width to bitmap.height)
        // (50,150) lies in the red half of the unturned picture.
        val pixel = bitmap.getPixel(50, 150)
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60)
        // After the result arrives, the button is enabled again for the next capture.
        captureButton.assertIsEnabled()
    }

    @Test
    fun flashCyclesAndSurvivesRestart() {
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) TakeImage() }
        val prefs = rule.activity.getSharedPreferences("scanner", 0)
        // Three taps read ON, OFF and AUTO, so the cycle runs ON, OFF, AUTO, then back to ON.
        val modes = List(3) {
            rule.onNodeWithContentDescription("flash").performClick()
            rule.waitForIdle()
            prefs.getInt("flash_mode", -1)
        }
        assertEquals(listOf(ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF, ImageCapture.FLASH_MODE_AUTO), modes)
        // The fourth tap returns to ON, and the screen is then removed and shown again.
        rule.onNodeWithContentDescription("flash").performClick() // ON
        shown = false
        rule.waitForIdle()
        shown = true
        // If the new screen had started from the default, this tap would give ON. OFF shows that
        // it read ON from the preferences.
        rule.onNodeWithContentDescription("flash").performClick() // ON -> OFF after the restart
        rule.waitForIdle()
        assertEquals(ImageCapture.FLASH_MODE_OFF, prefs.getInt("flash_mode", -1))
    }

    @Test
    fun failedCaptureShowsToastAndReenables() {
        // no camera stand-in: CameraX finds no camera, so nothing is bound
        rule.setContent { TakeImage({ throw AssertionError("no image expected") }) }
        awaitCamera()
        captureButton.performClick()
        rule.waitFor { ShadowToast.getLatestToast() != null }
        // The error toast mentions that nothing is bound, and the button is then re-enabled.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Not bound"))
        captureButton.assertIsEnabled()
    }

    @Test
    fun savedImagesShowInTheThumbnailCount() {
        val folder = getImageFolder(rule.activity)
        rule.setContent { TakeImage() }
        for (name in listOf("1.jpg", "2.jpg")) {
            // The files are written after the screen is shown, so the count must follow changes to
            // the folder, from zero to "2".
            File(folder, name).saveJPEG(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), rotation = 90)
        }
        rule.waitFor { rule.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
    }
}
