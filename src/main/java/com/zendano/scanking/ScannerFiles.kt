package com.zendano.scanking

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.shockwave.pdfium.PdfiumCore
import com.zendano.scanking.sqlite.DatabaseHelper
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

const val TAG = "Scanking"

/** Opens the picture [file] in a viewer. */
fun viewPicture(context: Context, file: File) = view(context, file, "image/jpeg")

/** Opens the PDF [file] in a viewer. */
fun viewFile(context: Context, file: File) = view(context, file, "application/pdf")

/**
 * The read grant lets the viewer open a file private to this app. With no app for the mime type,
 * startActivity throws ActivityNotFoundException.
 */
private fun view(context: Context, file: File, mime: String) = context.startActivity(
    Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(context, file), mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
)

/** Offers [file] to the apps that take [mime]. */
fun shareFile(context: Context, file: File, mime: String) = context.startActivity(
    Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, contentUri(context, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), file.name
    )
)

/** Deletes the PDF [file] and its history rows. */
fun deletePdf(context: Context, file: File) {
    // History rows are matched on the file's absolute path, and they are deleted whatever delete
    // returns.
    file.delete()
    DatabaseHelper(context, "scanking.db", null, 1).writableDatabase
        .delete("history", "path = ?", arrayOf(file.absolutePath))
}

/** Copies [file] into the document at [uri]. */
fun saveToExternal(context: Context, uri: Uri, file: File) {
    // When the resolver gives no stream, nothing is written and no error is raised.
    context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
}

/**
 * The image in effect [mode] (0 normal, 1 auto contrast, 2 black and white, 3 document), made once
 * into the effect folder under the image's name; the image's rotation stays in its EXIF.
 */
fun getOrCreateEffectImageFile(imageFile: File, context: Context, mode: Int): File {
    // The cache key is the image name alone. An effect file made in one mode is returned as it is
    // for any later mode until it is deleted.
    val effectFile = File(getEffectImageFolder(context), imageFile.name)
    if (effectFile.exists()) return effectFile
    // A missing file or one that cannot be decoded both end in FileNotFoundException.
    val bitmap = imageFile.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
        ?: throw FileNotFoundException(imageFile.path)
    // bitmapToMat gives a 4-channel RGBA Mat. The bitmap is freed once its pixels are copied.
    val mat = Mat().also { Utils.bitmapToMat(bitmap, it) }
    bitmap.recycle()
    // Mode 0 and any unknown mode keep the pixels and only re-encode them.
    when (mode) {
        1 -> {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB)
            // The minimum and maximum are taken over all channels together. For example, values
            // spanning 50..200 are stretched to 0..255.
            Core.normalize(mat, mat, 0.0, 255.0, Core.NORM_MINMAX)
        }
        2 -> Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY)
        3 -> {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY)
            // The block size is 25 and must be odd. A pixel turns white when it is above the mean
            // of its 25x25 neighbourhood minus 15.
            Imgproc.adaptiveThreshold(mat, mat, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 25, 15.0)
        }
    }
    val result = mat.toBitmap()
    mat.release()
    // Re-encoding drops the source's EXIF, so its rotation is copied across explicitly.
    effectFile.saveJPEG(result, rotation = bitmapRotation(imageFile))
    result.recycle()
    return effectFile
}

/**
 * Writes [fileName] into [pdfFolder]: one page per image that still exists, in effect [mode] and
 * turned upright, each page the size of its image. Null when no image is left.
 */
fun generatePDF(context: Context, mode: Int, pdfFolder: File, images: List<File>, fileName: String): File? {
    val document = PdfDocument()
    try {
        var pages = 0
        // Missing images are skipped. The page number counts only pages actually written, so it
        // has no gaps.
        for (image in images.filter { it.exists() }) {
            val effect = getOrCreateEffectImageFile(image, context, mode)
            // An effect image that cannot be decoded adds no page.
            val bitmap = BitmapFactory.decodeFile(effect.path) ?: continue
            val rotation = bitmapRotation(effect)
            val bounds = getImageBounds(bitmap, rotation)
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(bounds.rotatedWidth, bounds.rotatedHeight, pages++).create()
            )
            page.canvas.apply {
                // Rotating about the page centre, with the bitmap drawn centred on it, keeps the
                // turned image inside a page of the turned size.
                translate(bounds.rotatedWidth / 2f, bounds.rotatedHeight / 2f)
                rotate(rotation.toFloat())
                drawBitmap(bitmap, -bitmap.width / 2f, -bitmap.height / 2f, null)
            }
            document.finishPage(page)
            bitmap.recycle()
        }
        // With no page, no file is written. The finally block still closes the document.
        if (pages == 0) return null
        return File(pdfFolder, fileName).also { file -> file.outputStream().use { document.writeTo(it) } }
    } finally {
        document.close()
    }
}

/** The first page of the PDF [file] (pdfium), at most 300 pixels on its longer side; null until drawn or if unreadable. */
@Composable
fun rememberPdfThumbnail(file: File): State<Bitmap?> {
    val context = LocalContext.current
    // Keyed on the file, so a new file starts from null and never shows the previous thumbnail.
    val bitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(file) {
        bitmap.value = withContext(Dispatchers.IO) {
            // Any failure, such as an unreadable or empty PDF, yields null.
            runCatching {
                val pdfium = PdfiumCore(context)
                val document = pdfium.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), null)
                try {
                    // The page must be opened before its size can be read or it can be rendered.
                    pdfium.openPage(document, 0)
                    val size = pdfium.getPageSize(document, 0)
                    // For example, a 612x792 page gives a scale of 300/792 ≈ 0.379, so the bitmap
                    // is 231x300.
                    val scale = 300f / max(size.width, size.height)
                    // A very thin page could round to 0, and createBitmap rejects a zero
                    // dimension.
                    val width = (size.width * scale).toInt().coerceAtLeast(1)
                    val height = (size.height * scale).toInt().coerceAtLeast(1)
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                        pdfium.renderPageBitmap(document, it, 0, 0, 0, width, height, false)
                    }
                } finally {
                    pdfium.closeDocument(document)
                }
            }.getOrNull()
        }
    }
    return bitmap
}
