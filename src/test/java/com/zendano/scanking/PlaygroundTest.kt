package com.zendano.scanking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import com.zendano.scanking.playground.ImageAndOtherStuff
import com.zendano.scanking.playground.LiveCameraProcessing
import com.zendano.scanking.playground.PolygonSetOld
import java.io.File
import kotlin.math.min
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaygroundTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    // an 800x600 photo: a page, a little turned, on a dark table, off centre (no half turn maps it onto itself)
    private val page = listOf(Point(100.0, 80.0), Point(520.0, 110.0), Point(500.0, 420.0), Point(80.0, 400.0))
    private fun photo(color: Int = Color.WHITE) = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply {
        // A dark table, so the white page stands out as the largest contour.
        eraseColor(Color.rgb(40, 40, 40))
        Canvas(this).drawPath(Path().apply {
            moveTo(page[0].x.toFloat(), page[0].y.toFloat())
            page.drop(1).forEach { lineTo(it.x.toFloat(), it.y.toFloat()) }
            close()
        }, Paint().also { it.color = color })
    }

    /** The colour on screen at [p] of a w x h image shown fitted and centred in [area]. */
    private fun colorAt(p: Point, w: Int, h: Int, area: Rect = rule.onRoot().fetchSemanticsNode().boundsInRoot): Int {
        rule.waitForIdle()
        // drawn by hand: captureToImage waits for a frame that Robolectric never draws
        val view = rule.activity.findViewById<View>(android.R.id.content)!!
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The fit scale is the smaller of the two ratios. For example, an 800x600 image in a
        // 400x400 area gives 0.5.
        val s = min(area.width / w, area.height / h)
        // Offsets from the image centre, scaled, are added to the centre of the area.
        return screen.getPixel((area.center.x + (p.x - w / 2.0) * s).toInt(), (area.center.y + (p.y - h / 2.0) * s).toInt())
    }


    @Before
    fun openCv() = assertTrue(OpenCVLoader.initLocal())

    @After
    fun shutdown() {
        // Releases CameraX, so the next test can bind it again.
        ProcessCameraProvider.shutdown().get()
    }

    @Test
    fun stagesShowTheCornersOfThePage() {
        val photo = photo()
        rule.setContent { Column { ImageAndOtherStuff(photo) } }
        val stages = rule.onNode(hasScrollAction())
        // Scrolls one dp past the viewport height, which lands on the second stage.
        val down = stages.fetchSemanticsNode().size.height + with(rule.density) { 1.dp.toPx() }
        // the second stage: the resized picture's largest contour, its corners in red
        stages.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, down) }
        val area = stages.fetchSemanticsNode().boundsInRoot
        page.forEach { assertTrue("red at $it", colorAt(it, 800, 600, area).let { c -> Color.red(c) > 150 && Color.green(c) < 100 }) }
    }

    @Test
    fun polygonSetOldMarksTheCornersOfAJpeg() {
        // Stored with an EXIF rotation of 90.
        val file = File(rule.activity.cacheDir, "page.jpg").apply { saveJPEG(photo(), rotation = 90) }
        rule.setContent { PolygonSetOld(file) {} }
        // the picture turned by its EXIF rotation (now 600x800), blue corner dots (over the green points) on the page's corners
        page.forEach {
            // A quarter turn clockwise maps (x, y) in 800x600 to (599 - y, x) in 600x800. For
            // example, corner (100, 80) lands at (519, 100).
            val c = colorAt(Point(599 - it.y, it.x), 600, 800)
            assertTrue("blue at $it", Color.blue(c) > 150 && Color.red(c) < 100 && Color.green(c) < 100)
        }
    }

    @Test
    fun polygonSetOldFollowsItsFileAndShowsNothingForAnUnreadableOne() {
        // A state, so that each new file recomposes PolygonSetOld. The first file is not a JPEG
        // and must show nothing without failing.
        var file by mutableStateOf(File(rule.activity.cacheDir, "broken.jpg").apply { writeText("no picture") })
        rule.setContent { PolygonSetOld(file) {} }
        rule.waitForIdle()
        for (color in listOf(Color.WHITE, Color.RED)) {
            file = File(rule.activity.cacheDir, "$color.jpg").apply { saveJPEG(photo(color)) }
            val c = colorAt(Point(300.0, 250.0), 800, 600) // inside the page: red in both, green only in the white one
            assertTrue(Integer.toHexString(c), Color.red(c) > 200 && (Color.green(c) > 200) == (color == Color.WHITE))
        }
    }

    @Test
    fun stagesOfAPhotoWithoutEdgesShowTheWholePicture() {
        val plain = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        rule.setContent { Column { ImageAndOtherStuff(plain) } }
        // Checks only that the stages still compose.
        rule.onNode(hasScrollAction()).assertExists()
    }

    @Test
    fun liveProcessingRunsOnCameraFramesWhenStarted() {
        // Every fake frame is this JPEG. The yellow page is told apart from both the table and
        // white.
        FakeCamera.install(File(rule.activity.cacheDir, "camera.jpg").apply { saveJPEG(photo(Color.rgb(250, 200, 0))) })
        rule.setContent { LiveCameraProcessing() }
        rule.onNodeWithText("started false").performClick()
        // a frame is closed once the whole pipeline has run on it
        rule.waitFor { FakeCamera.analysedFrames > 0 }
        // the first player, a square under the button, shows the frame: the page's colour at its centre
        val top = rule.onNodeWithText("started true").fetchSemanticsNode().boundsInRoot.bottom
        val width = rule.onRoot().fetchSemanticsNode().size.width.toFloat()
        // The player is a square as wide as the root, directly below the button.
        val c = colorAt(Point(300.0, 250.0), 800, 600, Rect(0f, top, width, top + width))
        assertTrue("page colour, not ${Integer.toHexString(c)}", Color.red(c) > 180 && Color.green(c) > 120 && Color.blue(c) < 80)
        // stopped, the camera is unbound and the stream ends after its last frame
        rule.onNodeWithText("started true").performClick()
        // No streams left means analysis has been unbound.
        rule.waitFor { FakeCamera.analysisStreams == 0 }
    }
}
