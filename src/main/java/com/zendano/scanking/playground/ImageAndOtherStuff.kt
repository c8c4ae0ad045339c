/*
 * Runs a document-scanning pipeline step by step and shows its intermediate images in a scrollable
 * column. The image is made grey, shrunk and blurred, then passed to Canny edges, which two
 * sliders tune. From the edges it finds contours, picks four corners and warps the full-size
 * original into an upright crop, which then gets a contrast, an adaptive threshold, a NICK
 * threshold and a documentMat pass. Each stage is a remember keyed on the stage before it, so a
 * slider change recomputes only Canny and what follows it. The Bitmap overload turns its input
 * into a three-channel Mat and delegates, and PotentialImage draws each result in a card.
 */
package com.zendano.scanking.playground

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import com.zendano.scanking.getCornersFromPoints
import com.zendano.scanking.greenScalar
import com.zendano.scanking.redScalar
import com.zendano.scanking.resizeMax
import com.zendano.scanking.toImageBitmap
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.imgproc.Imgproc.Canny
import org.opencv.imgproc.Imgproc.GaussianBlur
import org.opencv.imgproc.Imgproc.circle
import org.opencv.imgproc.Imgproc.cvtColor
import org.opencv.imgproc.Imgproc.getPerspectiveTransform
import org.opencv.imgproc.Imgproc.warpPerspective
import org.opencv.ximgproc.Ximgproc
import org.opencv.ximgproc.Ximgproc.niBlackThreshold

@Composable
fun ImageAndOtherStuff(
    originalMat: Mat
) {
    // Holds every contour found plus the index of the one with the largest area, or -1 when there
    // are none.
    class ContourInfo(
        val contours: ArrayList<MatOfPoint>, val largest: Int
    )
    val (resizedMat, resizeScale) = remember(originalMat) {
        val grey = Mat()
        cvtColor(originalMat, grey, Imgproc.COLOR_RGB2GRAY)
        val resizedMat = Mat()
        /**
         * The returned scale is later multiplied into the corner coordinates to map them from this
         * small image back onto originalMat.
         */
        val resizeScale = resizeMax(grey, resizedMat, 500.0)
        GaussianBlur(resizedMat, resizedMat, Size(7.0, 7.0), 0.0)
        Pair(resizedMat, resizeScale)
    }
    // Both thresholds start at 1.0, the bottom of the sliders' 1..1000 range.
    var threshold1 by remember { mutableStateOf(1.0) }
    var threshold2 by remember { mutableStateOf(1.0) }
    // Keyed on both thresholds, so every slider move rebuilds this Mat and, through the keys
    // below, every later stage.
    val cannyMat = remember(resizedMat, threshold1, threshold2) {
        val cannyMat = Mat()
        Canny(
            resizedMat, cannyMat, threshold1, threshold2
        )
        cannyMat
    }
    val info = remember(cannyMat) {
        val contours = arrayListOf<MatOfPoint>()
        // RETR_LIST returns all contours with no nesting, and the hierarchy Mat is thrown away;
        // CHAIN_APPROX_SIMPLE keeps only the end points of straight runs.
        Imgproc.findContours(cannyMat, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        // With no contour at all, -1: drawContours then draws all of them, that is none.
        var largest = if (contours.isEmpty()) -1 else 0
        var largestArea = 0.0
        contours.forEachIndexed { index, contour ->
            val area = Imgproc.contourArea(contour)
            // The strict comparison keeps the earlier index on ties: areas [0, 12, 12] give index
            // 1, and all-zero areas leave index 0.
            if (largestArea < area) {
                largestArea = area
                largest = index
            }
        }
        ContourInfo(contours, largest)
    }
    val largestContour = remember(info) {
        // Without any contour, the corners of the whole resized image are taken.
        info.contours.getOrNull(info.largest) ?: MatOfPoint(
            Point(0.0, 0.0), Point(resizedMat.cols() - 1.0, 0.0),
            Point(resizedMat.cols() - 1.0, resizedMat.rows() - 1.0), Point(0.0, resizedMat.rows() - 1.0)
        )
    }
    // Drawn on an RGB copy of the edges so the green outline is visible; an index of -1 draws
    // every contour, which here is none.
    val contoursMat = remember(info) {
        val cannyMatRgb = Mat()
        Imgproc.cvtColor(cannyMat, cannyMatRgb, Imgproc.COLOR_GRAY2RGB)
        Imgproc.drawContours(
            cannyMatRgb, info.contours, info.largest, greenScalar, 5
        )
        cannyMatRgb
    }
    val corners = remember(largestContour) {
        // Destructuring on the next line needs at least four points in this list.
        getCornersFromPoints(largestContour.toList())
    }
    val (p1, p2, p3, p4) = corners
    val points = remember(contoursMat, corners) {
        val mat = Mat()
        contoursMat.copyTo(mat)
        // Marks each corner in red on a copy, so contoursMat itself is not drawn on.
        corners.forEach {
            circle(mat, it, 1, redScalar, 20)
        }
        mat
    }
    // Maps the detected corners, scaled back to the original size, onto an upright rectangle
    val probablyCroppedMat = remember(corners) {
        // Source order p2, p4, p3, p1 meets destinations top-left, top-right, bottom-left,
        // bottom-right, so p2 lands at the origin and p1 at the far corner.
        val x1 = p2.x * resizeScale
        val x2 = p4.x * resizeScale
        val x3 = p3.x * resizeScale
        val x4 = p1.x * resizeScale
        val y1 = p2.y * resizeScale
        val y2 = p4.y * resizeScale
        val y3 = p3.y * resizeScale
        val y4 = p1.y * resizeScale
        // Each term is an edge's length; the shorter of the two edges is kept, and toInt truncates
        // it.
        val horizontal =
            min(sqrt((x4 - x3).pow(2) + (y4 - y3).pow(2)), sqrt((x2 - x1).pow(2) + (y2 - y1).pow(2))).toInt()
        // Uses the p4–p1 and p2–p3 edges, which become the right and left sides; lengths of 300.7
        // and 298.2 give 298 rows.
        val vertical =
            min(sqrt((y2 - y4).pow(2) + (x2 - x4).pow(2)), sqrt((y1 - y3).pow(2) + (x1 - x3).pow(2))).toInt()
        // Rows come from the vertical length and columns from the horizontal one, with three 8-bit
        // channels to match originalMat.
        val croppedMat = Mat.zeros(vertical, horizontal, CvType.CV_8UC3)
        val source = arrayListOf<Point>()
        val destination = arrayListOf<Point>()
        source.add(Point(x1, y1))
        source.add(Point(x2, y2))
        source.add(Point(x3, y3))
        source.add(Point(x4, y4))
        destination.add(Point(0.0, 0.0))
        destination.add(Point((horizontal - 1).toDouble(), 0.0))
        destination.add(Point(0.0, (vertical - 1).toDouble()))
        destination.add(Point((horizontal - 1).toDouble(), (vertical - 1).toDouble()))
        val sourceMat = MatOfPoint2f()
        sourceMat.fromList(source)
        val destinationMat = MatOfPoint2f()
        destinationMat.fromList(destination)
        // Warps the full-size originalMat rather than the blurred small copy, which is why the
        // corners were scaled above; the output takes croppedMat's size.
        warpPerspective(
            originalMat, croppedMat, getPerspectiveTransform(sourceMat, destinationMat), croppedMat.size()
        )
        croppedMat
    }
    val contrastMat = remember(probablyCroppedMat) {
        val contrastMat = Mat()
        probablyCroppedMat.copyTo(contrastMat)
        // Each value becomes 1.9 times itself minus 80, saturated to 0..255: 50 gives 15, 100
        // gives 110, 200 gives 255.
        probablyCroppedMat.convertTo(contrastMat, -1, 1.9f.toDouble(), -80f.toDouble())
        return@remember contrastMat
    }
    val adaptiveMat = remember(probablyCroppedMat) {
        val grayMat = Mat()
        val adaptiveMat = Mat()

        cvtColor(probablyCroppedMat, grayMat, Imgproc.COLOR_RGB2GRAY)
        // A pixel turns 255 when it exceeds the mean of its 41×41 neighbourhood minus 40, and 0
        // otherwise.
        Imgproc.adaptiveThreshold(grayMat, adaptiveMat,
            255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY, 41, 40.0)
        adaptiveMat
    }
    val niBlackMat = remember(probablyCroppedMat) {
        val grayMat = Mat()
        val niBlackMat = Mat()
        cvtColor(probablyCroppedMat, grayMat, Imgproc.COLOR_RGB2GRAY)
        // NICK local binarization over a 41-pixel window with k of -0.15, white above the local
        // threshold.
        niBlackThreshold(
            grayMat, niBlackMat, 255.0, Imgproc.THRESH_BINARY, 41, -0.15, Ximgproc.BINARIZATION_NICK
        )
        return@remember niBlackMat
    }
    val documentMat = remember(contrastMat) {
        // The result is turned grey in place, and run hands back that same Mat.
        com.zendano.scanking.documentMat(contrastMat).run {
            Imgproc.cvtColor(this, this, Imgproc.COLOR_BGR2GRAY)
            this
        }
    }
    // Writing the state triggers recomposition, and the keyed remember calls above pick up the new
    // value.
    Slider(value = threshold1.toFloat(), onValueChange = {
        threshold1 = it.toDouble()
    }, valueRange = 1f..1000f)
    Text(threshold1.toString())
    Slider(value = threshold2.toFloat(), onValueChange = {
        threshold2 = it.toDouble()
    }, valueRange = 1f..1000f)
    Text(threshold2.toString())
    val verticalScroll = rememberScrollState()
    BoxWithConstraints {
        // Every image is given the whole box's width and height, so each fills one screen of the
        // scroll.
        val maxWidth = this.maxWidth
        val maxHeight = this.maxHeight
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(verticalScroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each conversion is remembered per Mat, so it runs again only when that stage's Mat
            // changes.
            val originalBitmap = remember(originalMat) { originalMat.toImageBitmap() }
            val resizedBitmap  = remember(resizedMat) { resizedMat.toImageBitmap() }
            val cannyBitmap = remember(cannyMat) { cannyMat.toImageBitmap() }
            val contoursMatBitmap = remember(contoursMat) { contoursMat.toImageBitmap() }
            val pointsBitmap = remember(points) { points.toImageBitmap() }
            val croppedBitmap = remember(probablyCroppedMat) { probablyCroppedMat.toImageBitmap() }
            val contrastBitmap = remember(contrastMat) { contrastMat.toImageBitmap() }
            val adaptiveBitmap = remember(adaptiveMat) { adaptiveMat.toImageBitmap() }
            val niBlackBitmap = remember(niBlackMat) { niBlackMat.toImageBitmap() }
            val documentBitmap = remember(documentMat) { documentMat.toImageBitmap() }
            PotentialImage(originalBitmap, maxWidth, maxHeight)
            Divider()
            PotentialImage(pointsBitmap, maxWidth, maxHeight)
            Divider()
            PotentialImage(croppedBitmap, maxWidth, maxHeight)
            Divider()
            PotentialImage(contrastBitmap, maxWidth, maxHeight)
            Divider()
            PotentialImage(adaptiveBitmap, maxWidth, maxHeight)
            Divider()
            PotentialImage(niBlackBitmap, maxWidth, maxHeight)
            Divider()
            PotentialImage(documentBitmap, maxWidth, maxHeight)
            Divider()
        }
    }
}

/**
 * Entry point for an Android Bitmap; the Mat is rebuilt only when a different bitmap is passed.
 */
@Composable
fun ImageAndOtherStuff(
    bitmap: Bitmap
) {
    val originalMat = remember(bitmap) {
        val bitmapMat = Mat()
        // bitmapToMat fills a four-channel Mat; the next step drops the alpha channel and keeps
        // the colour order.
        Utils.bitmapToMat(bitmap, bitmapMat)
        val originalMat = Mat()
        cvtColor(bitmapMat, originalMat, Imgproc.COLOR_BGRA2BGR)
        originalMat
    }
    ImageAndOtherStuff(originalMat = originalMat)
}

/**
 * Shows one image filling a card of the given size; a null image leaves an empty card of the same
 * size.
 */
@Composable
fun PotentialImage(
    image: ImageBitmap?,
    width: Dp,
    height: Dp
) {
    Card(
        modifier = Modifier
            .height(height)
            .width(width),
    ) {
        if (image != null) {
            Image(
                image, null,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
