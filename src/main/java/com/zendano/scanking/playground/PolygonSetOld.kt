/*
 * Decodes an image file, finds the largest outline in it in two ways, and shows both results as
 * coloured dots on the upright image. Both detections turn a grayscale copy, reduced to at most
 * 500 pixels, into an edge map by blurring, edge detection and dilation, take the largest contour,
 * and scale its corners back by the returned ratio. The first rotates the edge map before the
 * search; the second rotates the found corners afterwards about the image centre. The decoded
 * bitmap and matrix are remembered per file and shared by both detections, the rotated display
 * copy and the drawing effect, and the dispose effect frees them. A launched effect emits a marked
 * copy to the provider that ImagePlayer shows.
 */
package com.zendano.scanking.playground

import android.graphics.Bitmap

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.zendano.scanking.ImagePlayer
import com.zendano.scanking.bitmapRotation
import com.zendano.scanking.blueScalar
import com.zendano.scanking.getCornersFromPoints
import com.zendano.scanking.greenScalar
import com.zendano.scanking.getImageBounds
import com.zendano.scanking.rememberImageProviderFromMat
import com.zendano.scanking.resizeMax
import com.zendano.scanking.rotateCopy
import com.zendano.scanking.simpleRotate
import com.zendano.scanking.toBitmap

import java.io.File

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

@Composable
fun PolygonSetOld(file: File, back: (()->Unit)? = null, unwrappedReturn: (Mat)->Unit) {
    // Nothing is composed for a missing file, and the check is remembered per file so it does not
    // run on every recomposition.
    val exist = remember(file) {file.exists()}
    if(!exist) return
    var isVisible by remember{ mutableStateOf(false)}
    if (back != null) {
        BackHandler(enabled = true, onBack = back)
    }
    val imageBounds = remember(file) {getImageBounds(file)}
    // cachedRotation turns the edge map in points and the corners in transformedCorners, so both
    // detections use the same rotation.
    val cachedRotation = remember(file) {bitmapRotation(file)}
    // The bitmap and matrix below are decoded again when file changes; nothing is drawn while the
    // file cannot be decoded.
    val decodedBitmap: Bitmap = remember(file) {
        toBitmap(file)
    } ?: return
    // Utils.bitmapToMat yields a four-channel RGBA matrix, which is why both detections start with
    // COLOR_RGBA2RGB.
    val decodedMat: Mat = remember(file) {
        Mat().also {
            Utils.bitmapToMat(decodedBitmap, it)
        }
    }
    // These corners are in the rotated frame because the edge map is turned before the contour
    // search; null means no contour was found.
    val points: List<Point>? = remember(file) {
        val matRGB = Mat()
        Imgproc.cvtColor(decodedMat, matRGB, Imgproc.COLOR_RGBA2RGB)
        val matGRAY = Mat()
        Imgproc.cvtColor(matRGB, matGRAY, Imgproc.COLOR_RGB2GRAY)

        matRGB.release()
        val matMin = Mat()
        // ratio scales the corners back to full size below; with a ratio of 4.0, a corner found at
        // (120, 80) becomes (480, 320).
        val ratio = resizeMax(matGRAY, matMin, 500.0)

        matGRAY.release()

        val matGaus = Mat()
        // A sigma of 0 lets OpenCV derive it from the 7x7 size, smoothing fine texture so Canny
        // keeps fewer small edges.
        Imgproc.GaussianBlur(matMin, matGaus, org.opencv.core.Size(7.0, 7.0), 0.0)
        matMin.release()

        val matCanny = Mat()
        Imgproc.Canny(matGaus, matCanny, 40.0, 80.0)
        matGaus.release()


        val kernel = Mat()
        // An empty kernel makes OpenCV use its default 3x3 element, and two passes thicken the
        // edges so broken outline segments join into one contour.
        Imgproc.dilate(matCanny, matCanny, kernel, Point(-1.0, -1.0), 2)


        // Rotating before findContours puts the detected corners in the same orientation as
        // matImage.
        simpleRotate(matCanny, cachedRotation)

// 윤곽선을 찾는다.
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(matCanny, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        matCanny.release()
        kernel.release()
        hierarchy.release()
        // Loop over the contours to find the largest one.
        // This rectangle will be the possible page
        var maxArea = 0.0
        var maxAreaIndex = 0
        for (i in contours.indices){
            val contour = contours[i]
            val contourArea = Imgproc.contourArea(contour)
            if (maxArea < contourArea) {
                maxArea = contourArea
                maxAreaIndex = i
            }
        }
        if (contours.size == 0) {
            return@remember null
        } else {
            val maxRect = contours[maxAreaIndex]
            val corners = getCornersFromPoints(maxRect.toList())
            // The contours are released only after getCornersFromPoints has read the largest one
            // out as a list.
            contours.forEach { it.release() }
            for (corner in corners) {
                corner.x *= ratio
                corner.y *= ratio
            }
            return@remember corners
        }

     }
    // This repeats the points pipeline without rotating the edge map, so these corners stay in the
    // file's stored orientation until transformedCorners turns them.
    val corners: List<Point>? = remember(file) {
        val matRGB = Mat()
        Imgproc.cvtColor(decodedMat, matRGB, Imgproc.COLOR_RGBA2RGB)
        val matGRAY = Mat()
        Imgproc.cvtColor(matRGB, matGRAY, Imgproc.COLOR_RGB2GRAY)

        matRGB.release()
        val matMin = Mat()
        val ratio = resizeMax(matGRAY, matMin, 500.0)
        matGRAY.release()
        val matGaus = Mat()
        Imgproc.GaussianBlur(matMin, matGaus, org.opencv.core.Size(7.0, 7.0), 0.0)
        matMin.release()

        val matCanny = Mat()
        Imgproc.Canny(matGaus, matCanny, 40.0, 80.0)
        matGaus.release()


        val kernel = Mat()
        Imgproc.dilate(matCanny, matCanny, kernel, Point(-1.0, -1.0), 2)

// 윤곽선을 찾는다.
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(matCanny, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        matCanny.release()
        kernel.release()
        hierarchy.release()
        // Loop over the contours to find the largest one.
        // This rectangle will be the possible page
        var maxArea = 0.0
        var maxAreaIndex = 0
        for (i in contours.indices){
            val contour = contours[i]
            val contourArea = Imgproc.contourArea(contour)
            if (maxArea < contourArea) {
                maxArea = contourArea
                maxAreaIndex = i
            }
        }
        if (contours.size == 0) {
            return@remember null
        } else {
            val maxRect = contours[maxAreaIndex]
            val corners = getCornersFromPoints(maxRect.toList())
            contours.forEach { it.release() }
            for (corner in corners) {
                corner.x *= ratio
                corner.y *= ratio
            }
            return@remember corners
        }
    }
    val transition = rememberInfiniteTransition()
    val angleRes by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            tween(
                durationMillis = 10000,
                delayMillis = 0,
                easing = LinearEasing
            )
        )
    )

    val transformedCorners = remember(file, cachedRotation) {
        // The centre uses the last pixel index, so a 1001 by 801 matrix gives (500.0, 400.0).
        val originWidth = (decodedMat.cols() - 1) / 2.0
        val originHeight = (decodedMat.rows() - 1) / 2.0
        // When no contour was found this stays null, and only the green and white marks are drawn.
        corners?.rotateCopy(cachedRotation, Point(originWidth, originHeight))
    }


    val matImage = remember(file) {
        Mat().also {
            decodedMat.copyTo(it)
            simpleRotate(it, cachedRotation)
        }
    }
    // The full images are released once they are left, for another file or on dispose.
    DisposableEffect(file) {
        onDispose {
            decodedBitmap.recycle()
            decodedMat.release()
            matImage.release()
        }
    }

    val matProvider = rememberImageProviderFromMat()
    // This reruns only when the file or transformedCorners changes. It draws on a copy so matImage
    // stays unmarked.
    LaunchedEffect(file, transformedCorners){
        val tempImage = Mat()
        matImage.copyTo(tempImage)
        points?.let{
            for(point: Point in it) {
                // A radius of 1 with thickness 100 draws each mark as a large solid dot; where
                // green and blue dots overlap, the two detections produced the same corner.
                Imgproc.circle(tempImage, point, 1, greenScalar, 100)
            }
        }
            val originWidth = (decodedMat.cols() - 1) / 2.0
            val originHeight = (decodedMat.rows() - 1) / 2.0
        // The white dot marks the centre used for rotating corners, computed from decodedMat's
        // size.
        Imgproc.circle(tempImage, Point(originWidth, originHeight), 1, Scalar(255.0, 255.0, 255.0), 100)
        transformedCorners?.let{
            for(point: Point in it) {
                Imgproc.circle(tempImage, point, 1, blueScalar, 100)
            }
        }
        // tempImage is handed to matProvider and is not released in this effect.
        matProvider.emit(tempImage)
    }
    // ImagePlayer fills the screen with the image matProvider last received.
    ImagePlayer(Modifier.fillMaxSize(), matProvider)
}
