/*
 * Lets the user adjust a detected document outline over a photo before the points are passed on.
 * Corners are found by getPoints on a downscaled OpenCV copy of the bitmap, scaled back up to
 * full-resolution pixels and rotated into the displayed orientation. Those positions live in a
 * Compose state list that the draggable handles in TargetCircle write and the Canvas reads to draw
 * the closed outline. Every stored position is in image pixels: it is multiplied by the fit scale
 * and shifted by the centring margins only when drawn, and the drag handler divides screen
 * movement by the same scale. On confirm the rotation is undone and setPoints receives the
 * corners.
 */
package com.zendano.scanking

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Screen-level composable; back, when given, drives both the system back gesture and the toolbar
 * arrow.
 */
@Composable
fun PolygonSet(
    originalBitmap: Bitmap,
    rotation: Int,
    back: (() -> Unit)? = null,
    setPoints: (List<Point>) -> Unit
){
    // Set when the confirm button is tapped and never cleared here, so the loading dialog stays up
    // after setPoints is called.
    var loading by remember { mutableStateOf(false) }
    if (back != null) BackHandler(enabled = true, onBack = back)
    // Rotated width and height of the image; they size the fit scale and give the pivot for
    // undoing the rotation on confirm.
    val imageBounds = remember(originalBitmap) { getImageBounds(originalBitmap,rotation) }
    // detect the corners on a downscaled copy, then map them back to the original bitmap
    val points = remember(originalBitmap) {
        // Corner detection runs on a reduced copy sized by calcResizedDimensions with 500.0; the
        // block is keyed on originalBitmap, so detection reruns only for a new bitmap.
        val dimensions = calcResizedDimensions(originalBitmap.height, originalBitmap.width, 500.0)
        val bitmapSmall = Bitmap.createScaledBitmap(originalBitmap, dimensions.calculatedWidth.toInt(), dimensions.calculatedHeight.toInt(), true)
        // Ratio from reduced to full size, taken from widths only; for example, 3000 px reduced to
        // 375 px gives 8.0.
        val scaleFactor = originalBitmap.width.toDouble() / bitmapSmall.width
        val originalMat = Mat()
        Utils.bitmapToMat(bitmapSmall, originalMat)
        // The pixels have already been copied into originalMat, so the scaled copy is freed
        // straight away.
        bitmapSmall.recycle()
        // apply yields the list returned by getPoints, so the block's value is that list after
        // timesAssign and rotate have run on it; the Mat is released before either call.
        getPoints(originalMat).also { originalMat.release() }.apply {
            // Back to full-resolution pixels, so a corner at (40, 60) on the reduced copy becomes
            // (320, 480) with factor 8.
            timesAssign(scaleFactor)
            // The pivot is the pixel centre; indices run from 0 to width - 1, so a 3000 px wide
            // bitmap pivots at x = 1499.5.
            rotate(
                rotation,
                Point((originalBitmap.width - 1) / 2.0, (originalBitmap.height - 1) / 2.0)
            )
        }
    }

    // Holds each point as an Offset in rotated-image pixels; handles replace entries by index,
    // which recomposes the Canvas. It is remembered without a key.
    val offsetPoints = remember { mutableStateListOf(*points.map { it.toOffset() }.toTypedArray()) }

    // The forward action converts the handles to OpenCV points and reverses the rotation about the
    // centre of the rotated bounds before calling setPoints.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Spacer(modifier = Modifier.fillMaxWidth()) },
                navigationIcon = if (back != null) ({
                    IconButton(onClick = {back()}) {
                        ShowSvgImage(
                            R.drawable.ic_baseline_arrow_back_24,
                            color = Color.White,
                            modifier = Modifier.size(30.dp)
                        )
                    }
                }) else null,
                actions = {
                    IconButton(onClick = {
                        loading = true
                        // undo the display rotation before handing the points back
                        val corners: List<Point> = offsetPoints.map { it.toCvPoint() }.rotateReverseCopy(
                            rotation,
                            Point((imageBounds.rotatedWidth - 1) / 2.0, (imageBounds.rotatedHeight - 1) / 2.0)
                        )
                        setPoints(corners)
                    }) {
                        ShowSvgImage(
                            R.drawable.ic_baseline_keyboard_arrow_right_24,
                            color = Color.White,
                            modifier = Modifier.size(36.dp)
                        )
                    }
                }
            )
        }

    ) {

        // Seeded at 1×1 instead of zero so scale stays above zero before the first measurement,
        // because TargetCircle divides drag distances by scale.
        var parentSize by remember { mutableStateOf(IntSize(1, 1)) }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { parentSize = it }
        ) {
            // scale that fits the rotated image into the available area
            val scale = remember(parentSize, imageBounds) {
                // For example, a 1080×1920 area and a 3000×4000 rotated image give min(0.48, 0.36)
                // = 0.36, so the width fills the area and the height becomes 1440.
                min(
                    parentSize.height.toFloat() / imageBounds.rotatedHeight,
                    parentSize.width.toFloat() / imageBounds.rotatedWidth
                )
            }
            val scaledWidth = remember(scale) { imageBounds.rotatedWidth * scale }
            val scaledHeight = remember(scale) { imageBounds.rotatedHeight * scale }
            // the image is centered, so these are the margins around it
            val verticalOffset = remember(scaledHeight) { (parentSize.height - scaledHeight) / 2 }
            // With those numbers the vertical margin is (1920 - 1440) / 2 = 240 and the horizontal
            // margin is 0.
            val horizontalOffset = remember(scaledWidth) { (parentSize.width - scaledWidth) / 2 }
            val offset = remember(verticalOffset, horizontalOffset) { Offset(horizontalOffset, verticalOffset) }

            // The overlay below places handles and lines by the scale and margins computed here,
            // so it assumes the image is drawn fitted and centred in this Box.
            MyImage(Modifier.fillMaxSize(), originalBitmap, rotation, true)

            // Each handle gets a setter bound to its own index, so dragging one replaces only that
            // entry.
            offsetPoints.forEachIndexed { index, point ->
                TargetCircle(
                    point,
                    { offsetPoints[index] = it },
                    horizontalOffset,
                    scaledWidth,
                    verticalOffset,
                    scaledHeight,
                    scale,
                )
            }

            Canvas(modifier = Modifier.fillMaxSize()) {
                for (i in 0 until offsetPoints.size) {
                    val start = offsetPoints[i]
                    // The modulo wraps the last point back to the first and closes the outline;
                    // with four points, i = 3 joins to index 0. points.size equals
                    // offsetPoints.size because the state list was built from points.
                    val end = offsetPoints[(i + 1) % points.size]
                    // Each endpoint is mapped to screen space the same way the handles are: image
                    // pixels times scale, plus the margins.
                    drawLine(
                        Color.Cyan,
                        start * scale + offset,
                        end * scale + offset,
                        strokeWidth = 8f,
                        cap = StrokeCap.Round
                    )
                }
            }
        }

    }
    LoadingDialog(loading)

}

/**
 * Draggable round handle for one point, whose coordinates are in image pixels; only positions that
 * stay inside the displayed image are reported through setOffset. The pointerInput keys restart
 * gesture detection whenever a layout value or the point changes, so the handler reads current
 * values.
 */
@Composable
private fun TargetCircle(
    coordinates: Offset,
    setOffset: (Offset) -> Unit = {},
    horizontalOffset: Float,
    scaledWidth: Float,
    verticalOffset: Float,
    scaledHeight: Float,
    scale: Float,
    circleColor: Color = Color.Cyan,
) {
    // The drag position in image pixels. It is reset at each drag start, so the 1,1 seed is never
    // used for a move.
    var dragPosition by remember {
        mutableStateOf(
            Offset(
                1f,
                1f
            )
        )
    }

    Box(
        modifier = Modifier
            .offset {
                // The 18.5.dp shift, half the 37.dp box, centres the handle on the point.
                IntOffset(
                    (horizontalOffset + (coordinates.x * scale) -
                            18.5.dp.toPx()).roundToInt(),
                    (verticalOffset + (
                            coordinates.y * scale) -
                            18.5.dp.toPx()).roundToInt()
                )
            }
            .background(
                Color(
                    255,
                    255,
                    255,
                    40
                ),
                CircleShape
            )
            .size(37.dp)
            .border(3.dp, circleColor, CircleShape)
            .pointerInput(horizontalOffset, scaledWidth, verticalOffset, scaledHeight, scale, coordinates)
            {
                // dragPosition accumulates the raw drag even while rejected positions are skipped.
                // The handle therefore stays put while the finger is outside the image and resumes
                // only once the running total falls back inside.
                detectDragGestures(
                    onDragStart = { offset ->
                        dragPosition = coordinates
                    },
                    onDrag = { change, drag ->

                        var x = (dragPosition.x + (drag.x / scale))

                        var y = (dragPosition.y + (drag.y / scale))

                        val xRealLocation = (horizontalOffset + (x * scale))
                        val yRealLocation = (verticalOffset + (y * scale))

                        dragPosition = Offset(
                            x,
                            y
                        )
                        // only accept positions that stay inside the displayed image
                        when {
                            // Each drag step is divided by scale to move in image pixels, so 18
                            // screen px at scale 0.36 is 50 image px. The candidate is mapped back
                            // to screen space and compared with the image rectangle, and the four
                            // empty branches drop positions left of, right of, above or below it.
                            xRealLocation < horizontalOffset ->
                            {  }
                            xRealLocation > (horizontalOffset + (scaledWidth )) -> {}
                            yRealLocation < (verticalOffset ) ->  {}
                            yRealLocation > (verticalOffset + (scaledHeight )) ->  {}
                            else -> {
                                // Only here does the point list change; the bounds tests are
                                // strict, so a handle may sit exactly on the image border.
                                setOffset(
                                    Offset(
                                        x,
                                        y
                                    )
                                )
                            }
                        }

                    }
                )

            }
    )

}
