package com.zendano.scanking

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine

/** The camera preview; binds it and [capture] to the screen's lifecycle on the back camera. */
@Composable
fun PointPreview(modifier: Modifier = Modifier, capture: ImageCapture) {
    val surfaceProvider = previewView(modifier)
    // Remembered so one Preview lives across recompositions: its surface provider is set once, and
    // the same use case is bound here and unbound on dispose.
    val preview = remember {
        Preview.Builder().setResolutionSelector(defaultResolutionSelector()).build()
            .apply { setSurfaceProvider(surfaceProvider) }
    }
    BindBackCamera(preview, capture, unbindOthers = true)
}

/**
 * Binds [useCases] to the screen's lifecycle on the back camera once the activity's camera provider
 * is there ([unbindOthers]: after unbinding every other use case), and unbinds them when it leaves.
 */
@Composable
fun BindBackCamera(vararg useCases: UseCase, unbindOthers: Boolean = false) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The provider comes from a view model in the activity's ViewModelStore, so it outlives
    // recompositions and configuration changes. The context must be a ViewModelStoreOwner, or the
    // cast throws.
    val cameraProvider = remember {
        ViewModelProvider(context as ViewModelStoreOwner)[CameraXViewModel::class.java].processCameraProvider
    }
    DisposableEffect(owner) {
        val bind = Observer<ProcessCameraProvider> {
            // The observer runs each time the provider is emitted, so with unbindOthers every
            // binding left by another screen is dropped first.
            if (unbindOthers) it.unbindAll()
            try {
                it.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, *useCases)
            } catch (e: IllegalArgumentException) {
                // no back camera: nothing is bound, no frame comes and a capture reports that
                Log.e(TAG, "camera not bound", e)
            }
        }
        // Observing with the screen's owner stops delivery while that lifecycle is destroyed.
        cameraProvider.observe(owner, bind)
        onDispose {
            // The observer is removed before unbinding, so a provider that arrives late cannot
            // bind these use cases again after the screen has left.
            cameraProvider.removeObserver(bind)
            // When the provider never arrived, the value is null and nothing was bound, so nothing
            // is unbound.
            cameraProvider.value?.unbind(*useCases)
        }
    }
}

/** Takes one picture; the caller closes the image. */
suspend fun getImage(capture: ImageCapture): ImageProxy = suspendCancellableCoroutine { continuation ->
    capture.takePicture(Dispatchers.IO.asExecutor(), object : ImageCapture.OnImageCapturedCallback() {
        // The callback runs on an IO thread, so the image reaches the caller off the main thread.
        override fun onCaptureSuccess(image: ImageProxy) = continuation.resume(image)
        // A failed capture, including one with no bound camera, surfaces as the thrown
        // ImageCaptureException.
        override fun onError(exception: ImageCaptureException) = continuation.resumeWithException(exception)
    })
}

/** The picture's pixels as taken, unrotated (the rotation is in imageInfo.rotationDegrees). */
fun ImageProxy.captureBitmap(): Bitmap = toBitmap()
