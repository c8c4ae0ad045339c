// Stand-in for the camera device (test side only): under Robolectric there is no camera, so the
// tests and the start harness hand CameraX this fake through ProcessCameraProvider.configureInstance.
// One back camera "0"; every still capture delivers the bytes of a JPEG file as CameraX's image
// reader output, and CameraX's own capture pipeline (EXIF rotation, crop) runs on them. Image
// analysis gets that picture as YUV_420_888 frames, a new one 100 ms after the last was closed. The
// preview stays blank. The app's main code never registers it; on a device CameraX uses camera-camera2.
@file:Suppress("RestrictedApi")

package com.zendano.scanking

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Timer
import java.util.concurrent.Executor
import kotlin.concurrent.timer

object FakeCamera {
    /** Registers the fake camera with CameraX; call before the camera screen starts. */
    fun install(jpeg: File) = ProcessCameraProvider.configureInstance(config(jpeg))

    /** Analysis frames closed so far (ImageAnalysis closes a frame after its analyser is done). */
    @Volatile var analysedFrames = 0

    /** Analysis streams running; CameraX closes one when its last frame is closed after unbinding. */
    @Volatile var analysisStreams = 0

    fun config(jpeg: File): CameraXConfig {
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeFile(jpeg.path, it) }.let { Size(it.outWidth, it.outHeight) }
        analysedFrames = 0
        analysisStreams = 0
        val reader = FakeReader(size, 256) { listOf(jpeg.readBytes() to 0) }
        val yuv by lazy { yuvPlanes(jpeg, size) }
        val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
        val control = fake(CameraControlInternal::class.java) { m, a ->
            when {
                m.name == "submitStillCaptureRequests" -> (a[0] as List<*>).map { reader.emit(); null }
                    .let { Futures.immediateFuture(it) }
                m.declaringClass == Any::class.java || m.name == "getImplementation" -> NO
                else -> m.invoke(CameraControlInternal.DEFAULT_EMPTY_INSTANCE, *a)
            }
        }
        val info = fake(CameraInfoInternal::class.java) { m, _ ->
            when (m.name) {
                "getCameraId" -> "0"
                "getLensFacing" -> CameraSelector.LENS_FACING_BACK
                "getImplementationType" -> CameraInfo.IMPLEMENTATION_TYPE_FAKE
                "getSupportedResolutions" -> listOf(size)
                "getSupportedOutputFormats" -> setOf(256, 34, 35)
                "getCameraQuirks" -> Quirks(emptyList())
                "getEncoderProfilesProvider" -> EncoderProfilesProvider.EMPTY
                "getTimebase" -> Timebase.UPTIME
                "getSupportedDynamicRanges" -> setOf(DynamicRange.SDR)
                "getSensorRect" -> Rect(0, 0, size.width, size.height)
                "getCameraState", "getTorchState", "getZoomState" -> MutableLiveData<Any>()
                else -> NO
            }
        }
        val camera = fake(CameraInternal::class.java) { m, a ->
            when (m.name) {
                "open" -> state.postValue(CameraInternal.State.OPEN)
                "close" -> state.postValue(CameraInternal.State.CLOSED)
                "release" -> Futures.immediateFuture(null)
                "getCameraState" -> state
                "getCameraControlInternal" -> control
                "getCameraInfoInternal" -> info
                "getHasTransform" -> false
                "attachUseCases" -> (a[0] as Collection<*>).forEach {
                    (it as UseCase).onSessionStart(); it.onCameraControlReady()
                }
                else -> NO
            }
        }
        val factory = fake(CameraFactory::class.java) { m, _ ->
            when (m.name) {
                "getCamera" -> camera
                "getAvailableCameraIds" -> setOf("0")
                "getCameraCoordinator" -> fake(androidx.camera.core.concurrent.CameraCoordinator::class.java)
                "getCameraPresenceSource" -> ConstantObservable.withValue(listOf(CameraIdentifier.create("0")))
                else -> NO
            }
        }
        val surfaces = fake(CameraDeviceSurfaceManager::class.java) { m, a ->
            when (m.name) {
                "transformSurfaceConfig" ->
                    SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, SurfaceConfig.ConfigSize.PREVIEW)
                "getSuggestedStreamSpecs" -> SurfaceStreamSpecQueryResult(
                    (a[3] as Map<*, *>).entries.associate { (config, sizes) ->
                        config as UseCaseConfig<*> to StreamSpec.builder((sizes as List<*>)[0] as Size).build()
                    }, emptyMap(), 30)
                else -> NO
            }
        }
        val configs = UseCaseConfigFactory { type, _ ->
            MutableOptionsBundle.create().apply {
                insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
                insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
                if (type == UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) insertOption(
                    ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                    ImageReaderProxyProvider { _, _, _, _, _ -> reader })
                if (type == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) insertOption(
                    ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                    ImageReaderProxyProvider { _, _, _, _, _ -> FakeReader(size, 35) { yuv } })
            }
        }
        return CameraXConfig.Builder()
            .setCameraFactoryProvider { _, _, _, _, _, _ -> factory }
            .setDeviceSurfaceManagerProvider { _, _, _ -> surfaces }
            .setUseCaseConfigFactoryProvider { configs }
            .build()
    }

    /** The picture as YUV_420_888 planes (full-range BT.601, U and V at half size): bytes, row stride. */
    private fun yuvPlanes(jpeg: File, size: Size): List<Pair<ByteArray, Int>> {
        val (w, h) = size.width to size.height
        val pixels = IntArray(w * h).also { BitmapFactory.decodeFile(jpeg.path).getPixels(it, 0, w, 0, 0, w, h) }
        val y = ByteArray(w * h)
        val u = ByteArray(w / 2 * (h / 2))
        val v = ByteArray(u.size)
        for (row in 0 until h) for (col in 0 until w) {
            val c = pixels[row * w + col]
            val (r, g, b) = Triple(c shr 16 and 255, c shr 8 and 255, c and 255)
            y[row * w + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte()
            if (row % 2 == 0 && col % 2 == 0 && row / 2 < h / 2 && col / 2 < w / 2) {
                val k = row / 2 * (w / 2) + col / 2
                u[k] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().toByte()
                v[k] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().toByte()
            }
        }
        return listOf(y to w, u to w / 2, v to w / 2)
    }

    /**
     * CameraX's image reader: each emitted image holds [planes] in [format]. JPEG (256) images come
     * one per still capture; YUV (35) frames stream while a listener is set, one open at a time.
     */
    private class FakeReader(val size: Size, val format: Int, val planes: () -> List<Pair<ByteArray, Int>>) : ImageReaderProxy {
        private val images = ArrayDeque<ImageProxy>()
        private var listener: Pair<ImageReaderProxy.OnImageAvailableListener, Executor>? = null
        private var open = 0
        private var stream: Timer? = null

        fun emit() {
            synchronized(images) { images.addLast(image()); open++ }
            listener?.let { (l, executor) -> executor.execute { l.onImageAvailable(this) } }
        }

        private fun image(): ImageProxy {
            var crop = Rect(0, 0, size.width, size.height)
            val planes = planes().map { (bytes, rowStride) ->
                fake(ImageProxy.PlaneProxy::class.java) { m, _ ->
                    when (m.name) {
                        "getBuffer" -> ByteBuffer.wrap(bytes)
                        "getRowStride" -> rowStride
                        "getPixelStride" -> 1
                        else -> NO
                    }
                }
            }.toTypedArray()
            val info = fake(ImageInfo::class.java) { m, _ ->
                when (m.name) {
                    "getTagBundle" -> TagBundle.emptyBundle()
                    "getTimestamp" -> System.nanoTime()
                    else -> NO
                }
            }
            return fake(ImageProxy::class.java) { m, a ->
                when (m.name) {
                    "getFormat" -> format
                    "getWidth" -> size.width
                    "getHeight" -> size.height
                    "getPlanes" -> planes
                    "close" -> synchronized(images) { open--; if (format == 35) analysedFrames++ }
                    "getImageInfo" -> info
                    "getCropRect" -> crop
                    "setCropRect" -> { crop = a[0] as Rect }
                    else -> NO
                }
            }
        }

        /**
         * Older queued images are dropped without being closed, so their open count is never
         * lowered. ImageReader.acquireLatestImage instead closes the images it skips.
         */
        override fun acquireLatestImage() = synchronized(images) { images.lastOrNull()?.also { images.clear() } }
        override fun acquireNextImage() = synchronized(images) { images.removeFirstOrNull() }
        /**
         * Only the YUV timer is stopped. Queued images stay, and emit and acquire keep working
         * afterwards, whereas ImageReader.close frees the reader and its images and later calls on
         * them throw IllegalStateException.
         */
        override fun close() {
            stream?.let {
                it.cancel()
                stream = null
                analysisStreams--
            }
        }
        override fun getHeight() = size.height
        override fun getWidth() = size.width
        override fun getImageFormat() = format
        /**
         * The value is reported but never enforced. emit queues any number of images and acquire
         * never throws, unlike ImageReader, which throws IllegalStateException once maxImages
         * images are acquired and not closed.
         */
        override fun getMaxImages() = 4
        private val readerSurface by lazy { Surface(SurfaceTexture(false)) }
        /**
         * Nothing ever draws into this surface, because images come only from emit(). A real
         * ImageReader receives its frames through its surface.
         */
        override fun getSurface() = readerSurface
        override fun setOnImageAvailableListener(l: ImageReaderProxy.OnImageAvailableListener, e: Executor) {
            listener = l to e
            if (format == 35 && stream == null) {
                analysisStreams++
                stream = timer(daemon = true, period = 100) {
                    if (listener != null && synchronized(images) { open == 0 }) emit()
                }
            }
        }
        override fun clearOnImageAvailableListener() { listener = null }
    }

    private val NO = Any()

    /** An interface answered by [answer]; what it leaves ([NO]) gets the default method or an empty value. */
    private fun <T> fake(type: Class<T>, answer: (Method, Array<Any?>) -> Any? = { _, _ -> NO }): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, args ->
            val a = args ?: emptyArray()
            val r = answer(m, a)
            when {
                r !== NO -> if (m.returnType == Void.TYPE) null else r
                m.name == "equals" -> proxy === a[0]
                m.name == "hashCode" -> System.identityHashCode(proxy)
                m.name == "toString" -> "Fake" + type.simpleName
                m.name == "getImplementation" -> proxy
                m.isDefault -> InvocationHandler.invokeDefault(proxy, m, *a)
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.returnType == Int::class.javaPrimitiveType -> 0
                m.returnType == Long::class.javaPrimitiveType -> 0L
                m.returnType == Float::class.javaPrimitiveType -> 0f
                m.returnType == List::class.java -> emptyList<Any>()
                m.returnType == Set::class.java -> emptySet<Any>()
                else -> null
            }
        })
}
