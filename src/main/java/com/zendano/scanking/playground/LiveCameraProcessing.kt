/*
 * Runs a document-finding pipeline on live camera frames and shows each stage as an image in a
 * scrolling debug screen. Each frame goes through gray conversion, a downscale, blur, Canny edges
 * and dilation, then a search for the largest-area contour. Four corners are taken from that
 * contour and used to unwrap the full-size frame into a document image. Each stage is emitted to
 * its own image provider, and the list below reads those providers. CameraPreview is separate: it
 * binds the back camera's preview and a frame analyser that hands each frame to a callback as a
 * gray bitmap.
 */
package com.zendano.scanking.playground

import android.graphics.Color
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.zendano.scanking.DisableOverscroll
import com.zendano.scanking.ImageAnalyser
import com.zendano.scanking.ImagePlayer
import com.zendano.scanking.documentMat
import com.zendano.scanking.getCornersFromPoints
import com.zendano.scanking.greenScalar
import com.zendano.scanking.redScalar
import com.zendano.scanking.resizeMax
import com.zendano.scanking.rememberCameraProvider
import com.zendano.scanking.rememberImageProviderFromMat
import com.zendano.scanking.rememberSingleThreadExecutorService
import com.zendano.scanking.toGrayMat
import com.zendano.scanking.toImageBitmap
import com.zendano.scanking.unwrap
import com.zendano.scanking.yuvToMat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

@Composable
fun LiveCameraProcessing() {
    // Holds the last frame's corners and the size of the blurred image. These are plain fields,
    // not Compose state, so writing them from the frame callback never triggers recomposition;
    // remember keeps one instance across recompositions.
    class UnwrapState {
        var points: List<Point> = emptyList()
        var width: Int = 0
        var height: Int = 0
    }

    val originalImage = rememberImageProviderFromMat()
    val bwImage = rememberImageProviderFromMat()
    val cannyImage = rememberImageProviderFromMat()
    val contourImage = rememberImageProviderFromMat()
    val cornerImage = rememberImageProviderFromMat()
    val unwrappedImage = rememberImageProviderFromMat()
    val lastPaperImage = rememberImageProviderFromMat()
    val responseImage = rememberImageProviderFromMat()
    val responseText = rememberImageProviderFromMat()

    val unwrappedState = remember { UnwrapState() }

    // Passed to ImageAnalyser and flipped by the first list button.
    var started by remember { mutableStateOf(false) }

    // Remembered so that one use case instance survives recomposition. KEEP_ONLY_LATEST drops
    // frames that arrive while the callback is still busy, and the YUV_420_888 format is what
    // yuvToMat is given.
    val imageAnalysis = remember {
        ImageAnalysis.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .build()
    }

    val imageCapture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
            .build()
    }

    ImageAnalyser(started, imageAnalysis, imageCapture) { image ->
        val rotation = image.imageInfo.rotationDegrees
        val mat = yuvToMat(image)
        originalImage.emit(mat, rotation)

        val gray = image.toGrayMat()

        val resized = Mat()
        // resizeMax writes a smaller copy into resized and returns a scale. The corners are later
        // found in resized coordinates, and this scale goes to unwrap together with the full-size
        // mat.
        val scale = resizeMax(gray, resized, 500.0)

        val blurred = Mat()
        // A sigma of 0.0 makes OpenCV derive the blur strength from the 7x7 kernel size.
        Imgproc.GaussianBlur(resized, blurred, Size(7.0, 7.0), 0.0)
        // Emits the unresized gray image, not the blurred one; the pipeline itself continues from
        // blurred.
        bwImage.emit(gray, rotation)
        gray.release()

        val canny = Mat()
        Imgproc.Canny(blurred, canny, 40.0, 80.0)
        // An empty Mat kernel means OpenCV's default 3x3 element, with the anchor at its center.
        // Two iterations thicken the edges so that small gaps close and the paper outline can form
        // one contour.
        Imgproc.dilate(canny, canny, Mat(), Point(-1.0, -1.0), 2)
        cannyImage.emit(canny)

        val contours = arrayListOf<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_LIST returns every contour with no nesting, so hierarchy is unused and released at
        // once. CHAIN_APPROX_SIMPLE keeps only the endpoints of straight runs.
        Imgproc.findContours(canny, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        canny.release()
        hierarchy.release()
        // The strict < keeps the first of equal areas: with areas [10, 40, 40] the index is 1. If
        // every area is 0, the index stays 0.
        var maxArea = 0.0
        var maxAreaIndex = 0
        for (contourIdx in contours.indices) {
            val contourArea = Imgproc.contourArea(contours[contourIdx])
            if (maxArea < contourArea) {
                maxArea = contourArea
                maxAreaIndex = contourIdx
            }
        }

        // Checked only after the search loop; with no contours, maxAreaIndex stays 0 and indexing
        // it would throw, so the frame is dropped here, its mats released.
        if (contours.size == 0) {
            listOf(mat, resized, blurred).forEach { it.release() }
            return@ImageAnalyser
        }
        val contour = contours[maxAreaIndex]
        val contourMat = Mat()
        Imgproc.cvtColor(resized, contourMat, Imgproc.COLOR_GRAY2BGR)
        Imgproc.drawContours(
            contourMat,
            contours,
            maxAreaIndex,
            greenScalar,
            5,
        )
        contourImage.emit(contourMat, rotation)

        // toList copies the points out, so all contours can be released right after.
        val corners = getCornersFromPoints(contour.toList())
        contours.forEach { it.release() }
        // blurred has the same size as resized, so these dimensions match the coordinate space of
        // the corners.
        unwrappedState.height = blurred.rows()
        unwrappedState.width = blurred.cols()
        unwrappedState.points = corners

        val cornerMat = Mat()
        // A copy keeps the corner markers out of contourMat, which was already emitted as the
        // contour image.
        contourMat.copyTo(cornerMat)

        corners.forEach {
            // A radius of 1 with a thickness of 20 draws each corner as a filled dot.
            Imgproc.circle(cornerMat, it, 1, redScalar, 20)
        }
        cornerImage.emit(cornerMat, rotation)
        // mat is not released here because unwrap still reads it.
        listOf(resized, blurred, contourMat, cornerMat).forEach { it.release() }

        // EXTRACT THE PAPER AREA AFTER THE CORNER DETECTED THEN UNWRAP
        val unwrapped = unwrap(mat, corners, scale)
        unwrappedImage.emit(unwrapped, rotation)
        // The in-place BGR2GRAY conversion needs paper to have three channels.
        val paper = documentMat(unwrapped)
        Imgproc.cvtColor(paper, paper, Imgproc.COLOR_BGR2GRAY)
        lastPaperImage.emit(paper, rotation)
        listOf(mat, unwrapped, paper).forEach { it.release() }
    }

    BoxWithConstraints {
        val width = maxWidth
        // Height is set from maxWidth too, so each image tile is a full-width square.
        val height = maxWidth
        DisableOverscroll {
            LazyColumn {
                item { Button(onClick = { started = !started }) { Text("started $started") } }
                item { ImagePlayer(modifier = Modifier.width(width).height(height), originalImage) }
                item { Text("before if the loop is span or there is unexpected shape only work for if") }
                item { Box(modifier = Modifier.width(width).height(height)) }
                item { Text("before if the performance is bad probably") }
                item { Box(modifier = Modifier.width(width).height(height)) }
                item { Text("after blur the image") }
                item { ImagePlayer(modifier = Modifier.width(width).height(height), bwImage) }
                item { Text("after canny") }
                item { ImagePlayer(modifier = Modifier.width(width).height(height), cannyImage) }
                item { Text("after amplify finding the contours") }
                item { ImagePlayer(modifier = Modifier.width(width).height(height), contourImage) }
                item { Text("after unwrapped") }
                item { ImagePlayer(modifier = Modifier.width(width).height(height), unwrappedImage) }
                item { Text("after paper extraction last") }
                item { ImagePlayer(modifier = Modifier.width(width).height(height), lastPaperImage) }
            }
        }
    }
}

/**
 * Shows the back camera in a PreviewView and binds a 720x720-target analyser. Each analysed frame
 * is converted to a gray bitmap and passed to newImage, on a Dispatchers.Default thread rather
 * than the main thread.
 */
@Composable
fun CameraPreview(
    newImage: (ImageBitmap) -> Unit
) {
    val cameraProviderFuture = rememberCameraProvider()
    val lifecycleOwner = LocalLifecycleOwner.current
    val executor = rememberSingleThreadExecutorService()
    AndroidView(
        factory = { context ->
            PreviewView(context).also { previewView ->
                previewView.setBackgroundColor(Color.GREEN)
                previewView.scaleType = PreviewView.ScaleType.FIT_START
                previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                // post defers setup until the view is attached. The listener runs on the main
                // executor because bindToLifecycle must be called on the main thread.
                previewView.post {
                    cameraProviderFuture.addListener({
                        val provider: ProcessCameraProvider = cameraProviderFuture.get()
                        val preview: Preview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).build()
                        val cameraSelector: CameraSelector =
                            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK)
                                .build()
                        preview.setSurfaceProvider(previewView.surfaceProvider)
                        // The target resolution is a request; CameraX picks the closest size the
                        // camera supports.
                        val imageAnalysis = ImageAnalysis.Builder().setTargetResolution(android.util.Size(720, 720))
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                            .build()
                        // runBlocking holds the single analyser thread until the bitmap has been
                        // handed to newImage. Only then is imageProxy closed, which lets
                        // KEEP_ONLY_LATEST deliver the next frame. If the conversion throws, close
                        // is skipped.
                        imageAnalysis.setAnalyzer(executor) { imageProxy ->
                            runBlocking(Dispatchers.Default) {
                                withContext(Dispatchers.Default) {
                                    val grayMat = imageProxy.toGrayMat()
                                    newImage(grayMat.toImageBitmap())
                                }
                            }
                            imageProxy.close()
                        }
                        // The preview and analysis use cases are bound together, so both stop and
                        // start with lifecycleOwner.
                        provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis)
                    }, ContextCompat.getMainExecutor(context))
                }
            }
        }
    )
}
