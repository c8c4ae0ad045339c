package com.zendano.scanking

import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * While [started], binds [analysis] and [capture] to the screen's lifecycle on the back camera and
 * hands each analysis frame to [onImage] on a background thread; the frame is closed once
 * [onImage] returns.
 */
@Composable
fun ImageAnalyser(started: Boolean, analysis: ImageAnalysis, capture: ImageCapture, onImage: (ImageProxy) -> Unit) {
    val executor = rememberSingleThreadExecutorService()
    // Reading through updated state lets the analyzer call the newest onImage without being set
    // again on every recomposition.
    val frame by rememberUpdatedState(onImage)
    DisposableEffect(started) {
        // When not started, no analyzer is set, so leaving this effect has nothing to undo.
        if (!started) return@DisposableEffect onDispose {}
        analysis.setAnalyzer(executor) { image ->
            frame(image)
            // Closing the frame lets CameraX deliver the next one, so onImage must not keep the
            // proxy after it returns.
            image.close()
        }
        onDispose { analysis.clearAnalyzer() }
    }
    // left before the analyzer is cleared: effects leave in reverse order
    if (started) BindBackCamera(analysis, capture)
}

@Composable
fun rememberCameraProvider(): ListenableFuture<ProcessCameraProvider> {
    val context = LocalContext.current
    // getInstance runs once while this stays composed; recompositions reuse the same future.
    return remember { ProcessCameraProvider.getInstance(context) }
}

/** A single background thread, shut down when the caller leaves the composition. */
@Composable
fun rememberSingleThreadExecutorService(): ExecutorService {
    val executor = remember { Executors.newSingleThreadExecutor() }
    // shutdown lets the frame being analysed finish but accepts no new work.
    DisposableEffect(executor) { onDispose { executor.shutdown() } }
    return executor
}

/** The frame's luminance (its Y plane) as an 8-bit grey mat. */
fun ImageProxy.toGrayMat(): Mat {
    val plane = planes[0]
    // duplicate gives the copy its own position, so the plane's buffer position is left as it was.
    val buffer = plane.buffer.duplicate()
    val row = ByteArray(width)
    val mat = Mat(height, width, CvType.CV_8UC1)
    for (y in 0 until height) {
        // Rows are copied one at a time because rowStride can exceed width; for example, a
        // 640-wide frame with rowStride 704 skips 64 padding bytes per row.
        buffer.position(y * plane.rowStride)
        buffer.get(row)
        mat.put(y, 0, row)
    }
    return mat
}

/** A YUV_420_888 frame as an RGB mat of its size. */
fun yuvToMat(image: ImageProxy): Mat {
    val width = image.width
    val height = image.height
    // the three planes, whatever their strides, as one I420 block: Y, then U and V at half size
    val i420 = ByteArray(width * height * 3 / 2)
    image.planes.forEachIndexed { index, plane ->
        val planeWidth = if (index == 0) width else width / 2
        val planeHeight = if (index == 0) height else height / 2
        // U starts after the Y block and V after U; for 640x480 that puts U at 307200 and V at
        // 384000, in 460800 bytes in all.
        val offset = if (index == 0) 0 else width * height + (index - 1) * planeWidth * planeHeight
        val buffer = plane.buffer
        for (y in 0 until planeHeight) for (x in 0 until planeWidth) {
            // pixelStride gathers interleaved chroma, where it is 2, into packed planar bytes.
            i420[offset + y * planeWidth + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
        }
    }
    // Height times 1.5 rows of full width is the layout that COLOR_YUV2RGB_I420 expects.
    val yuv = Mat(height * 3 / 2, width, CvType.CV_8UC1).apply { put(0, 0, i420) }
    return Mat().also {
        Imgproc.cvtColor(yuv, it, Imgproc.COLOR_YUV2RGB_I420)
        // The caller owns the returned mat and must release it.
        yuv.release()
    }
}

/** The last image handed to [emit], from any thread, for an [ImagePlayer]. */
class ImageProviderFromMat {
    /**
     * Compose state, so setting it from any thread recomposes ImagePlayer; the pair holds the
     * bitmap and its rotation.
     */
    internal var image: Pair<Bitmap, Int>? by mutableStateOf(null)

    /** Shows a copy of [mat] (grey, RGB or RGBA) turned clockwise by [rotation] degrees. */
    fun emit(mat: Mat, rotation: Int = 0) {
        // The mat is copied into a new bitmap right away, so the caller may release or reuse it as
        // soon as emit returns.
        image = mat.toBitmap() to rotation
    }
}

@Composable
fun rememberImageProviderFromMat() = remember { ImageProviderFromMat() }

/** Shows the last image that [provider] was given, fitted and centred. */
@Composable
fun ImagePlayer(modifier: Modifier = Modifier, provider: ImageProviderFromMat) {
    val image = provider.image
    MyImage(modifier, image?.first, image?.second ?: 0)
}
