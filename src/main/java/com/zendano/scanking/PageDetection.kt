package com.zendano.scanking

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/** An image's size once turned by its rotation. */
class ImageBounds(val rotatedWidth: Int, val rotatedHeight: Int)

/**
 * Any rotation that is not a multiple of 180 swaps the sides; for example, 90 on 4000x3000 gives
 * 3000x4000.
 */
fun getImageBounds(bitmap: Bitmap, rotation: Int): ImageBounds =
    if (rotation % 180 == 0) ImageBounds(bitmap.width, bitmap.height)
    else ImageBounds(bitmap.height, bitmap.width)

/** The image file's size once turned by its EXIF rotation; only its header is read. */
fun getImageBounds(file: File): ImageBounds {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    /**
     * With inJustDecodeBounds this decodes no pixels and only fills outWidth and outHeight, which
     * stay -1 if the file cannot be read.
     */
    BitmapFactory.decodeFile(file.path, options)
    return if (bitmapRotation(file) % 180 == 0) ImageBounds(options.outWidth, options.outHeight)
    else ImageBounds(options.outHeight, options.outWidth)
}

/** The size that fits height x width within [max] on its longer side (never enlarged). */
fun calcResizedDimensions(height: Int, width: Int, max: Double): ResizedDimensions {
    // For example, 4000x3000 with max 500 gives scale 0.125 and 500x375, while 400x300 keeps scale
    // 1.
    val scale = min(1.0, max / max(height, width))
    return ResizedDimensions(height * scale, width * scale, scale)
}

/**
 * [src] fitted within [max] on its longer side into [dst] (copied if it fits already); returns the
 * scale that takes [dst]'s coordinates back to [src]'s.
 */
fun resizeMax(src: Mat, dst: Mat, max: Double): Double {
    val size = calcResizedDimensions(src.rows(), src.cols(), max)
    if (size.scale < 1) {
        // INTER_AREA averages the source pixels, which suits shrinking.
        Imgproc.resize(src, dst, Size(size.calculatedWidth, size.calculatedHeight), 0.0, 0.0, Imgproc.INTER_AREA)
    } else {
        src.copyTo(dst)
    }
    // For example, a scale of 0.125 returns 8.0.
    return 1 / size.scale
}

/**
 * The page's four corners in an RGBA [mat], clockwise from the top left: grey, blur, edges,
 * thickened edges, then the corners of the largest contour. Without any contour, the image's corners.
 */
fun getPoints(mat: Mat): List<Point> {
    val work = Mat()
    Imgproc.cvtColor(mat, work, Imgproc.COLOR_RGBA2GRAY)
    Imgproc.GaussianBlur(work, work, Size(7.0, 7.0), 0.0)
    Imgproc.Canny(work, work, 40.0, 80.0)
    // Two dilation passes close small gaps in the edges so the page outline can form one contour.
    Imgproc.dilate(work, work, Mat(), Point(-1.0, -1.0), 2)
    val contours = arrayListOf<MatOfPoint>()
    // RETR_LIST returns every contour without a hierarchy; CHAIN_APPROX_SIMPLE keeps only the end
    // points of straight runs.
    Imgproc.findContours(work, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
    work.release()
    val right = mat.cols() - 1.0
    val bottom = mat.rows() - 1.0
    // The contour with the largest area need not have four sides; its extreme points are taken as
    // the corners.
    val page = contours.maxByOrNull { Imgproc.contourArea(it) }?.toList()
        ?: listOf(Point(0.0, 0.0), Point(right, 0.0), Point(right, bottom), Point(0.0, bottom))
    contours.forEach { it.release() }
    // Destructured in getCornersFromPoints' order, then returned clockwise from the top left.
    val (bottomRight, topLeft, bottomLeft, topRight) = getCornersFromPoints(page)
    return listOf(topLeft, topRight, bottomRight, bottomLeft)
}

/**
 * The four extreme points of [points]: bottom right (largest x + y), top left (smallest x + y),
 * bottom left (largest y - x) and top right (smallest y - x), in that order; copies.
 */
fun getCornersFromPoints(points: List<Point>): List<Point> = listOf(
    points.maxBy { it.x + it.y },
    points.minBy { it.x + it.y },
    points.maxBy { it.y - it.x },
    points.minBy { it.y - it.x },
).map { it.clone() }

fun Point.toOffset() = Offset(x.toFloat(), y.toFloat())

fun Offset.toCvPoint() = Point(x.toDouble(), y.toDouble())

/**
 * Scales in place, so every holder of these Point objects sees the change.
 */
operator fun List<Point>.timesAssign(factor: Double) = forEach {
    it.x *= factor
    it.y *= factor
}

/**
 * Turns the points clockwise by [degrees] (a multiple of 90) as the image under them turns:
 * [center] is the image's centre, and a quarter turn swaps its width and height.
 */
fun List<Point>.rotate(degrees: Int, center: Point) {
    // Normalising the angle makes negative turns work; -90 is handled as 270.
    val turned = when ((degrees % 360 + 360) % 360) {
        // After a quarter turn the centre's coordinates trade places, because the width and height
        // swap.
        90, 270 -> Point(center.y, center.x)
        else -> center
    }
    forEach {
        val dx = it.x - center.x
        val dy = it.y - center.y
        // For example, at 90 a point 10 right of the centre lands 10 below it.
        val (x, y) = when ((degrees % 360 + 360) % 360) {
            90 -> -dy to dx
            180 -> -dx to -dy
            270 -> dy to -dx
            else -> dx to dy
        }
        it.x = turned.x + x
        it.y = turned.y + y
    }
}

/** Copies of the points turned clockwise by [degrees]; [center] is the unturned image's centre. */
fun List<Point>.rotateCopy(degrees: Int, center: Point): List<Point> =
    map { it.clone() }.apply { rotate(degrees, center) }

/** Copies of the points turned back by [degrees]; [center] is the turned image's centre. */
fun List<Point>.rotateReverseCopy(degrees: Int, center: Point): List<Point> =
    map { it.clone() }.apply { rotate(-degrees, center) }

/** Turns [mat] clockwise by [degrees] (a multiple of 90), in place. */
fun simpleRotate(mat: Mat, degrees: Int) {
    // Angles that are not a multiple of 90, and 0, leave the mat unchanged.
    val code = when ((degrees % 360 + 360) % 360) {
        90 -> Core.ROTATE_90_CLOCKWISE
        180 -> Core.ROTATE_180
        270 -> Core.ROTATE_90_COUNTERCLOCKWISE
        else -> return
    }
    Core.rotate(mat, mat, code)
}

/** The quadrilateral [points] (times [scale]) of [mat], warped to an upright rectangle of its size. */
fun unwrap(mat: Mat, points: List<Point>, scale: Double = 1.0): Mat {
    // getCornersFromPoints returns clones, so scaling them leaves the caller's points untouched.
    val (bottomRight, topLeft, bottomLeft, topRight) = getCornersFromPoints(points).onEach {
        it.x *= scale
        it.y *= scale
    }
    // Taking the longer of each pair of opposite sides keeps either side from being squeezed.
    val width = max(hypot(topRight.x - topLeft.x, topRight.y - topLeft.y), hypot(bottomRight.x - bottomLeft.x, bottomRight.y - bottomLeft.y))
    val height = max(hypot(bottomLeft.x - topLeft.x, bottomLeft.y - topLeft.y), hypot(bottomRight.x - topRight.x, bottomRight.y - topRight.y))
    val from = MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft)
    val to = MatOfPoint2f(Point(0.0, 0.0), Point(width - 1, 0.0), Point(width - 1, height - 1), Point(0.0, height - 1))
    val transform = Imgproc.getPerspectiveTransform(from, to)
    val result = Mat()
    Imgproc.warpPerspective(mat, result, transform, Size(width, height))
    from.release()
    to.release()
    transform.release()
    // The caller owns the returned mat and must release it.
    return result
}

/**
 * matToBitmap takes 8-bit mats with 1, 3 or 4 channels and writes a new bitmap.
 */
fun Mat.toBitmap(): Bitmap =
    Bitmap.createBitmap(cols(), rows(), Bitmap.Config.ARGB_8888).also { Utils.matToBitmap(this, it) }

fun Mat.toImageBitmap(): ImageBitmap = toBitmap().asImageBitmap()

// Marking colours in the channel order that the mats are shown in (RGB, RGBA: opaque)
val redScalar = Scalar(255.0, 0.0, 0.0, 255.0)
val greenScalar = Scalar(0.0, 255.0, 0.0, 255.0)
val blueScalar = Scalar(0.0, 0.0, 255.0, 255.0)

/**
 * [mat] as a scanned document: each channel divided by the page's background (the mat with its
 * writing dilated away, then median-blurred), so shadows and uneven light go and the paper turns
 * white. Same size and channels as [mat].
 */
fun documentMat(mat: Mat): Mat {
    val background = Mat()
    // Dilation spreads the lighter paper over the darker strokes.
    Imgproc.dilate(mat, background, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(7.0, 7.0)))
    // Apertures above 5 need 8-bit input for medianBlur.
    Imgproc.medianBlur(background, background, 21)
    return Mat().also {
        // With scale 255, a pixel equal to its background becomes 255 and darker pixels scale
        // down; for example, 100 on a background of 250 gives 102.
        Core.divide(mat, background, it, 255.0)
        background.release()
    }
}
