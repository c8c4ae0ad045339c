/*
 * Builds a Compose camera screen in which a preview fills the height left above a fixed bottom bar
 * that holds a shutter button, a flash toggle and a thumbnail entry. The flash mode is read once
 * from shared preferences and held in Compose state. Each change to it is pushed to the
 * ImageCapture use case and written back to preferences. A shutter tap raises a capturing flag
 * that disables the button and shows a progress ring. The capture then runs on the IO dispatcher,
 * passes the bitmap and its rotation to the caller, and clears the flag in the finally block.
 */
package com.zendano.scanking

import android.graphics.Bitmap
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCapture.FLASH_MODE_AUTO
import androidx.camera.core.ImageCapture.FLASH_MODE_OFF
import androidx.camera.core.ImageCapture.FLASH_MODE_ON
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TakeImage(
    fileReceived: (Pair<Bitmap, Int>) -> Unit = {},
    showImages: () -> Unit = {},
) {
    val context = LocalContext.current
    val sharedPrefs = rememberScannerSharedPrefs()
    // Falls back to FLASH_MODE_AUTO when no value has been stored yet.
    val flashMode  = remember { mutableStateOf(sharedPrefs.getInt("flash_mode",FLASH_MODE_AUTO)) }

    val capturing = remember { mutableStateOf(false) }
    // Remembered so that the same use case instance receives both flash changes and capture calls
    // across recompositions.
    val capture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setResolutionSelector(defaultResolutionSelector()).build()
    }

    // The constant null key starts both collectors once; they stay active while this composable
    // remains in composition.
    LaunchedEffect(null) {
        snapshotFlow { flashMode.value }.apply {
            // snapshotFlow emits the current value first, and dropping it avoids writing the value
            // just loaded back to preferences, so only toggles are persisted.
            drop(1).onEach {
                sharedPrefs.edit().putInt("flash_mode",it).apply()
            }.launchIn(this@LaunchedEffect)

            // This collector keeps the first emission, so the stored mode reaches the use case
            // immediately, not only after the first toggle.
            onEach {
                capture.flashMode = it
            }.launchIn(this@LaunchedEffect)
        }
    }

    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize()
    ) {
        PointPreview(Modifier.fillMaxWidth().weight(1f), capture)
        BottomBar(
            Modifier.fillMaxWidth(),
            capturing = capturing.value,
            captureClick = {
                if (!capturing.value) {
                    // A second tap while a capture is running returns early, which covers taps
                    // that land before recomposition disables the button.
                    capturing.value = true
                }else return@BottomBar
                scope.launch(Dispatchers.IO) {
                    try {
                        val image =
                            getImage(capture)
                        val bitmap = image.captureBitmap()
                        // The rotation is read before close, because closing the ImageProxy
                        // releases its data.
                        val rotation = image.imageInfo.rotationDegrees
                        image.close()
                        // This callback runs on the IO dispatcher, not the main thread.
                        fileReceived(bitmap to rotation)
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main){
                            // A Toast has to be shown on the main thread, hence the switch; a null
                            // message appears as the text "null".
                            Toast.makeText(context, e.message.toString(),Toast.LENGTH_SHORT)
                                .show()
                        }
                    } finally {
                        // Runs after both success and failure, which re-enables the shutter.
                        capturing.value = false
                    }
                }
            },
            currentFlashMode = flashMode.value,
            modeClick = {
                flashMode.value = when (flashMode.value) {
                    // The cycle runs AUTO, then ON, then OFF, then back to AUTO; any other value
                    // goes to OFF.
                    FLASH_MODE_AUTO -> FLASH_MODE_ON
                    FLASH_MODE_OFF -> FLASH_MODE_AUTO
                    else -> FLASH_MODE_OFF
                }
            },
            imageClick = { showImages() }
        )
    }

}

@Composable
fun BottomBar(
    modifier: Modifier = Modifier,
    capturing: Boolean = false,
    captureClick: () -> Unit = {},
    currentFlashMode: Int = FLASH_MODE_AUTO,
    modeClick: () -> Unit = {},
    imageClick: () -> Unit = {},
) {
    // The fixed 100dp height comes first in the chain, so it bounds any height the caller's
    // modifier requests.
    Box(
        Modifier
            .height(100.dp)
            .then(modifier)
    ) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Two empty 50dp placeholders make the shutter the third of five items, which places
            // it near the centre under SpaceAround.
            Box(Modifier.size(50.dp))
            Box(Modifier.size(50.dp))
            // The button is enabled only while no capture is running.
            CaptureButton(!capturing, { captureClick() })
            val flashAuto = rememberVectorPainter(Icons.Filled.FlashAuto)
            val flashOff = rememberVectorPainter(Icons.Filled.FlashOff)
            val flashOn = rememberVectorPainter(Icons.Filled.FlashOn)
            // Values other than AUTO and OFF show the flash-on icon, which matches the else branch
            // of the toggle.
            val painter = when(currentFlashMode){
                FLASH_MODE_AUTO -> flashAuto
                FLASH_MODE_OFF -> flashOff
                else -> flashOn
            }
            Image(
                painter = painter,
                contentDescription = "flash",
                Modifier.clickable(onClick = { modeClick() }).padding(15.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
            TakenImagesSmallView({ imageClick() })
        }
    }
}

/**
 * A 220 ms linear tween for Offset values, with the same timing as the shutter animations.
 */
val offsetAnim = tween<Offset>(220, easing = LinearEasing)
@Composable
fun CaptureButtonPreview(

) {
    val enabled = remember { mutableStateOf(true) }
    // Each click flips enabled, which switches the button to its loading appearance.
    CaptureButton(enabled.value) {
        enabled.value = !enabled.value
    }
}
@Composable
fun CaptureButton(
    enabled: Boolean = true,
    click: () -> Unit = {},
) {

    // The same source is passed to clickable and read below, so the button can react to its own
    // pressed state.
    val interactionSource = remember { MutableInteractionSource() }

    // Pressing shrinks the disc by this amount while the padding grows by half on each side, so
    // the outer ring keeps its size: unpressed is 50 + 2×6 = 62dp, and pressed is 30 + 2×16 =
    // 62dp.
    val pressScale = animateDpAsState(
        if (interactionSource.collectIsPressedAsState().value) 20.dp
        else 0.dp, animationSpec = tween(220, easing = LinearEasing)
    ).value

    // The value runs to 1 when enabled and to 0 when disabled, which cross-fades the white disc
    // against the progress ring.
    val loadingAnim = animateFloatAsState(
        if (enabled) 1f
        else 0f, animationSpec = tween(220, easing = LinearEasing)
    ).value
    Box(
        Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = click
            )
            .padding(2.dp)
            .border(2.dp, Color.White, CircleShape)
            .padding(6.dp + pressScale / 2)
    ) {

        // The ring is composed only while the button is disabled, so on re-enable it disappears at
        // once while the disc fades back in.
        if (!enabled){
            CircularProgressIndicator(
                Modifier
                    .alpha(1f-loadingAnim)
                    .size(50.dp - pressScale),
                strokeCap = StrokeCap.Round
            )
        }

        Box(
            Modifier
                .alpha(loadingAnim)
                .size(50.dp - pressScale)
                .background(Color.White, CircleShape)
        )
    }
}

/**
 * Prefers a 4:3 aspect ratio and lets CameraX fall back to another ratio automatically when 4:3 is
 * unavailable.
 */
fun defaultResolutionSelector():ResolutionSelector{
    return ResolutionSelector.Builder().apply {
        setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
    }.build()
}
