package com.zendano.scanking

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows [bitmap] turned clockwise by [rotation] degrees, centred in the space it is given: whole
 * (fitted), or filling and cropped with [clipFill]. [highQuality] smooths the scaling of large photos.
 */
@Composable
fun MyImage(
    modifier: Modifier = Modifier,
    bitmap: Bitmap?,
    rotation: Int = 0,
    highQuality: Boolean = false,
    clipFill: Boolean = false,
) {
    // Keyed on the bitmap, so the ImageBitmap wrapper is rebuilt only when the bitmap itself
    // changes.
    val image = remember(bitmap) { bitmap?.asImageBitmap() }
    Canvas(modifier.fillMaxSize().clipToBounds()) {
        if (image == null) return@Canvas
        // At 90 or 270 degrees the fit uses swapped sides. For example, a 4000x3000 image is
        // fitted as 3000x4000.
        val turned = rotation % 180 != 0
        val width = if (turned) image.height else image.width
        val height = if (turned) image.width else image.height
        // Fit takes the smaller ratio so the whole image shows. Fill takes the larger, and the
        // overflow is cut by clipToBounds.
        val scale = if (clipFill) max(size.width / width, size.height / height)
        else min(size.width / width, size.height / height)
        translate(size.width / 2, size.height / 2) {
            // After the translate, Offset.Zero is the centre of the canvas, so the image turns in
            // place.
            rotate(rotation.toFloat(), Offset.Zero) {
                // The image is drawn at its unturned size, centred on the origin. The rotation
                // then turns it into the fitted box.
                drawImage(
                    image,
                    dstOffset = IntOffset((-image.width * scale / 2).roundToInt(), (-image.height * scale / 2).roundToInt()),
                    dstSize = IntSize((image.width * scale).roundToInt(), (image.height * scale).roundToInt()),
                    filterQuality = if (highQuality) FilterQuality.High else FilterQuality.Low
                )
            }
        }
    }
}

/**
 * Shows the picture [file] (decoded off the main thread, with its EXIF rotation); it is read again
 * when [imageViewMode] changes and not while [refresh] is on.
 */
@Composable
fun MyImage(modifier: Modifier = Modifier, file: File?, refresh: Boolean, imageViewMode: Int) {
    // Not keyed on the file, so the previous picture stays on screen until the new one is decoded.
    // A missing file leaves it in place.
    val bitmap = remember { mutableStateOf<Pair<Bitmap, Int>?>(null) }
    LaunchedEffect(file, refresh, imageViewMode) {
        // a page deleted while it is read shows nothing
        if (file?.exists() == true && !refresh) bitmap.value = withContext(Dispatchers.IO) { runCatching { file.toBitmap(1500) }.getOrNull() }
    }
    MyImage(modifier, bitmap.value?.first, bitmap.value?.second ?: 0)
}

/** A count in a small badge. */
@Composable
fun Badge(number: Int, modifier: Modifier = Modifier) {
    androidx.compose.material.Badge(modifier) { Text(number.toString()) }
}

/** A spinner over the screen while [show]; it cannot be dismissed. */
@Composable
fun LoadingDialog(show: Boolean) {
    if (!show) return
    // The empty dismiss callback and both flags leave show turning false as the only way to close
    // it.
    Dialog({}, DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        CircularProgressIndicator()
    }
}

/** A drawable resource tinted with [color]. */
@Composable
fun ShowSvgImage(@DrawableRes id: Int, color: Color, modifier: Modifier = Modifier) {
    Image(painterResource(id), null, modifier, colorFilter = ColorFilter.tint(color))
}
