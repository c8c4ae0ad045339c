/*
 * Checks corner finding and unwrapping on a drawn photo. PolygonSet is shown with a rotation, and
 * the corners it hands to setPoints after a click feed unwrap, then saveJPEG, then toBitmap. An
 * image with no page goes through getPoints alone.
 */
package com.zendano.scanking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolygonSetTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun openCv() = assertTrue(OpenCVLoader.initLocal())

    @Test
    fun cornersOfAPageAreFoundAndUnwrapped() {
        // an 800x600 photo: a white page, a little turned, on a dark table
        val page = listOf(Point(150.0, 100.0), Point(640.0, 130.0), Point(610.0, 500.0), Point(120.0, 470.0))
        val photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 40, 40)) }
        Canvas(photo).drawPath(Path().apply {
            moveTo(page[0].x.toFloat(), page[0].y.toFloat())
            page.drop(1).forEach { lineTo(it.x.toFloat(), it.y.toFloat()) }
            close()
        }, Paint().apply { color = Color.WHITE })
        var points: List<Point>? = null
        // The rotation given is 90, yet the corners are checked below in the unturned 800x600
        // pixels, in the drawn order, within 12 pixels.
        rule.setContent { PolygonSet(photo, 90, setPoints = { points = it }) }
        rule.onNode(hasClickAction()).performClick()
        rule.waitForIdle()
        // back in the photo's own pixels, near the page's corners, clockwise from the top left
        points!!.zip(page).forEach { (found, corner) ->
            assertTrue("$found near $corner", abs(found.x - corner.x) < 12 && abs(found.y - corner.y) < 12)
        }

        // as Root saves it: unwrapped, then a JPEG that keeps the rotation
        val src = Mat().also { Utils.bitmapToMat(photo, it) }
        // The expected size comes from the drawn edges. The top edge (150,100)-(640,130) is
        // sqrt(490²+30²) ≈ 491 long, and the left edge (150,100)-(120,470) is sqrt(30²+370²) ≈
        // 371, each with 15 pixels of slack.
        val unwrapped = unwrap(src, points!!)
        assertTrue(abs(unwrapped.cols() - 491) < 15 && abs(unwrapped.rows() - 371) < 15)
        // A first-channel mean above 200 means the output is almost all page white, not the
        // table's grey of 40.
        assertTrue(Core.mean(unwrapped).`val`[0] > 200)
        val file = File(rule.activity.cacheDir, "unwrapped.jpg").apply { saveJPEG(unwrapped.toBitmap(), rotation = 90) }
        // toBitmap returns the picture and its EXIF turn separately: the turn comes back as 90,
        // while the width and height stay unturned.
        val (saved, rotation) = file.toBitmap(1000)!!
        assertEquals(90, rotation)
        assertEquals(unwrapped.cols() to unwrapped.rows(), saved.width to saved.height)
    }

    @Test
    fun withoutAPageTheImageCornersAreTaken() {
        // Uniform grey, 300 rows by 400 columns, has no page edge, so the image's own corners come
        // back, clockwise from (0,0) to column 399 and row 299.
        val blank = Mat(300, 400, CvType.CV_8UC4, Scalar(40.0, 40.0, 40.0, 255.0))
        assertEquals(
            listOf(Point(0.0, 0.0), Point(399.0, 0.0), Point(399.0, 299.0), Point(0.0, 299.0)),
            getPoints(blank)
        )
    }
}
