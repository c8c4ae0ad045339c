/*
 * Runs the scanner's top-level screen. While a captured bitmap is held, it shows the corner
 * editor; otherwise it shows a tab area for taking a picture, browsing PDFs or browsing images. A
 * capture stores the bitmap with its rotation and starts writing a temp JPEG in the background.
 * Confirming corners unwraps the image on the IO dispatcher, saves the result to the unwrapped
 * folder, then moves the temp file into the originals folder under the same millisecond name.
 * Clearing bitmapAndRotation returns the screen to the tabs.
 */
package com.zendano.scanking

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Mat

@Composable
fun Root() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // remember resolves each folder once, and the startup effect and all callbacks below share the
    // same File objects across recompositions.
    val tempDir = remember { tempFolder(context) }
    val original = remember { getImageFolder(context) }
    val unwrapped = remember { getUnwrappedImageFolder(context) }
    val enhanced = remember { getEffectImageFolder(context) }
    // This is set in the same capture callback as bitmapAndRotation, so it is already present when
    // the editor's cancel or confirm handler runs.
    val originalSaveTask = remember { mutableStateOf<Deferred<File>?>(null) }

    // Drop the stale temp image and clear all folders when originals and unwrapped images are out of sync
    LaunchedEffect(null) {
        // File.listFiles returns null when the folder is missing or unreadable, so these
        // assertions throw in that case.
        val originalFiles = original.listFiles()!!
        val unwrappedFiles = unwrapped.listFiles()!!
        val enhancedFiles = enhanced.listFiles()!!
        File(tempDir, "temp-image.jpg").delete()
        // Only counts are compared: three originals and two unwrapped files wipe all three
        // folders, while equal counts leave everything untouched.
        if (originalFiles.size != unwrappedFiles.size) {
            for (file in originalFiles) file.delete()
            for (file in unwrappedFiles) file.delete()
            for (file in enhancedFiles) file.delete()
        }
    }

    val bitmapAndRotation = remember { mutableStateOf<Pair<Bitmap, Int>?>(null) }
    // Both derived values follow bitmapAndRotation, so nulling that one state switches the screen
    // from the editor back to the tabs.
    val finalBitmap = remember { derivedStateOf { bitmapAndRotation.value?.first } }
    val rotation = remember { derivedStateOf { bitmapAndRotation.value?.second } }

    BackHandler(false) {
        (context as Activity).finish()
    }
    val currentTab = remember { mutableStateOf(0) }

    finalBitmap.value?.let { bitmap ->
        PolygonSet(
            bitmap, rotation.value!!, {
                // The pair is cleared before the bitmap is recycled, so PolygonSet is no longer
                // shown with a recycled bitmap; it is recycled once the temp JPEG save that reads
                // it has finished.
                val pair = bitmapAndRotation.value
                bitmapAndRotation.value = null
                originalSaveTask.value?.invokeOnCompletion { pair?.first?.recycle() }
            }, { corners ->
                scope.launch(Dispatchers.IO) {
                    // The same millisecond value names both saved files, which is what keeps the
                    // unwrapped and original folders paired.
                    val time = Date().time
                    // OpenCV Mats hold native memory, so each one is released as soon as its
                    // pixels have been copied onward.
                    val src = Mat().also { Utils.bitmapToMat(bitmap, it) }
                    val dst = unwrap(src, corners)
                    src.release()
                    val bm = dst.toBitmap()
                    dst.release()
                    File(unwrapped, "${time}.jpg").also {
                        it.saveJPEG(bm, rotation = rotation.value!!)
                    }
                    bm.recycle()

                    val originalFinal = File(original, "${time}.jpg")
                    // The temp JPEG written by originalSaveTask becomes the original, under the
                    // same timestamp name as the unwrapped file so the two folders stay paired by name
                    // and count.
                    originalSaveTask.value!!.await().renameTo(originalFinal)

                    // The state is cleared only after both files are written, so the editor stays
                    // on screen for the whole save.
                    bitmapAndRotation.value = null
                }
            }
        )
    } ?: Column(
        Modifier, Arrangement.Top, Alignment.Start
    ) {
        // The tab bar is drawn only for Scan and PDF; tab 3 gets the whole column.
        if (currentTab.value.run { this == 0 || this == 1 }) {
            TopAppBar {
                TabRow(
                    selectedTabIndex = 0,
                    Modifier.fillMaxHeight(),
                    contentColor = MaterialTheme.colors.onSurface,
                    indicator = { },
                    divider = { },
                ) {
                    Tab(currentTab.value == 0, { currentTab.value = 0 }, content = { Text("Scan") })
                    Tab(currentTab.value == 1, { currentTab.value = 1 }, content = { Text("PDF") })
                }
            }
        }
        when (currentTab.value) {
            0 -> TakeImage({ taken ->
                bitmapAndRotation.value = taken
                // The full capture is saved at quality 98 in the background while the user marks
                // corners.
                originalSaveTask.value = scope.async(Dispatchers.IO) {
                    File(tempDir, "temp-image.jpg").also {
                        it.saveJPEG(taken.first, 98, taken.second)
                    }
                }
            }) {
                // Tab 3 is the image browser, and its callback sets the tab back to 0, the Scan
                // tab.
                currentTab.value = 3
            }

            1 -> PdfBrowser()
            3 -> ImageBrowser({ currentTab.value = 0 })
        }
    }
}
