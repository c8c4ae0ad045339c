package com.zendano.scanking

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.FileObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.exifinterface.media.ExifInterface
import java.io.File

/** The scanner's settings (flash mode, effect mode). */
@Composable
fun rememberScannerSharedPrefs(): SharedPreferences {
    val context = LocalContext.current
    // Remembered so the lookup happens once per composition.
    return remember { context.getSharedPreferences("scanner", Context.MODE_PRIVATE) }
}

// The scanner's folders under the app's files; each is created when asked for.
private fun folder(context: Context, name: String) = File(context.filesDir, name).apply { mkdirs() }
fun tempFolder(context: Context) = folder(context, "temp")
fun getImageFolder(context: Context) = folder(context, "images")
fun getUnwrappedImageFolder(context: Context) = folder(context, "unwrapped")
fun getEffectImageFolder(context: Context) = folder(context, "effects")
fun getPdfFolder(context: Context) = folder(context, "pdf")

/** The files of [folder], listed again whenever a file in it is written, moved or deleted. */
@Composable
fun observeFile(folder: File): State<List<File>> {
    // listFiles returns null when the folder is missing or unreadable, and that is shown as an
    // empty list.
    val files = remember(folder) { mutableStateOf(folder.listFiles()?.toList() ?: emptyList()) }
    DisposableEffect(folder) {
        // The String constructor is deprecated on newer API levels but still watches the path.
        @Suppress("DEPRECATION")
        val observer = object : FileObserver(folder.path, CREATE or CLOSE_WRITE or DELETE or MOVED_FROM or MOVED_TO) {
            override fun onEvent(event: Int, path: String?) {
                // Every event lists the whole folder again, so the list is always a fresh snapshot
                // and never a patched one.
                files.value = folder.listFiles()?.toList() ?: emptyList()
            }
        }
        observer.startWatching()
        // a change made before the observer started would be missed otherwise
        files.value = folder.listFiles()?.toList() ?: emptyList()
        // Watching stops when the folder changes or the caller leaves composition.
        onDispose { observer.stopWatching() }
    }
    return files
}

/** The clockwise rotation, in degrees, that the file's EXIF orientation asks for. */
fun bitmapRotation(file: File): Int = ExifInterface(file).rotationDegrees

/** Decodes the image at most [max] pixels on its longer side, with its EXIF rotation. */
fun File.toBitmap(max: Int): Pair<Bitmap, Int>? {
    // This first pass reads only the size, into outWidth and outHeight, and decodes no pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    options.inJustDecodeBounds = false
    options.inSampleSize = 1
    // The loop doubles only while halving again stays at or above max. For example, 4000x3000 with
    // max 1500 gives a sample size of 2 and decodes 2000x1500. When the bounds pass fails, the
    // sizes are -1, the loop never runs, and the decode below returns null.
    while (maxOf(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= max) {
        options.inSampleSize *= 2
    }
    val decoded = BitmapFactory.decodeFile(path, options) ?: return null
    val size = calcResizedDimensions(decoded.height, decoded.width, max.toDouble())
    // A scale of 1 or more means the decode already fits, so it is kept without a copy.
    val bitmap = if (size.scale >= 1) decoded else Bitmap.createScaledBitmap(
        decoded, size.calculatedWidth.toInt(), size.calculatedHeight.toInt(), true
    ).also { decoded.recycle() }
    return bitmap to bitmapRotation(this)
}

/** The image file's pixels as stored, full size, without its EXIF rotation; null if it can't be decoded. */
fun toBitmap(file: File): Bitmap? = BitmapFactory.decodeFile(file.path)

/** Writes [bitmap] as JPEG; [rotation] is kept as the EXIF orientation, the pixels stay as they are. */
fun File.saveJPEG(bitmap: Bitmap, quality: Int = 90, rotation: Int = 0) {
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    // Negative or oversized angles are folded into 0..359 first. For example, -90 becomes 270 and
    // 450 becomes 90. Any angle that is not a right angle is stored as normal.
    val orientation = when ((rotation % 360 + 360) % 360) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
    }
    // The EXIF is written after the stream is closed, rewriting the JPEG that was just saved.
    ExifInterface(this).apply {
        setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
        saveAttributes()
    }
}
