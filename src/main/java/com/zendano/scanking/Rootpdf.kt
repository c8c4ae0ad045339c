/*
 * Lets the user pick a capture, PDF or image tab and crops each captured photo into a stored pair
 * of JPEGs. Tab 0 runs TakeImage, which hands over a bitmap with its rotation. That pair goes into
 * state, and the screen switches to PolygonSet while a background task writes the photo to a temp
 * JPEG. Once corners are chosen, an IO coroutine writes the unwrapped crop to one folder and
 * renames the temp file into the original folder. Both files share one timestamp name. Clearing
 * the pair returns to the tabs.
 */
package com.zendano.scanking

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import java.io.File
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Mat

@Composable
fun Rootpdf(){
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Each folder is resolved once per composition and reused by the startup cleanup and the save
    // coroutines below.
    val tempFolder = remember { tempFolder(context) }
    val imageFolder = remember { getImageFolder(context) }
    val unwrappedImageFolder = remember { getUnwrappedImageFolder(context) }
    val effectImageFolder = remember { getEffectImageFolder(context) }

    // The handle of the latest temp save, so the corner step can await the file and back can
    // recycle the bitmap after the write ends.
    var originalSaveTask by remember { mutableStateOf<Deferred<File>?>(null) }

    // Clear all stored images when the original and unwrapped folders are out of step
    LaunchedEffect(null) {
        // The three arrays are read before anything is deleted, so the count check below sees the
        // state left by the last run.
        val originalImages = imageFolder.listFiles()!!
        val unwrappedImages = unwrappedImageFolder.listFiles()!!
        val effectImages = effectImageFolder.listFiles()!!

        // A temp JPEG left over from a capture whose corners were never set is removed on each
        // start.
        File(tempFolder, "temp-image.jpg").delete()

        // Only the original and unwrapped counts are compared; effect images are cleared as well
        // but never counted. For example, 3 originals and 2 unwrapped empties all three folders.
        if (originalImages.size != unwrappedImages.size) {
            originalImages.forEach { it.delete() }
            unwrappedImages.forEach { it.delete() }
            effectImages.forEach { it.delete() }
        }
    }

    // A non-null pair holds the captured bitmap and its rotation, and it decides which screen
    // shows, tabs or PolygonSet.
    var bitmapAndRotation by remember { mutableStateOf<Pair<Bitmap, Int>?>(null) }

    val finalBitmap by remember { derivedStateOf { bitmapAndRotation?.first } }
    val rotation by remember { derivedStateOf { bitmapAndRotation?.second } }

    BackHandler(false) { (context as Activity).finish() }

    // The screen opens on tab 1, the PDF browser.
    var currentTab by remember { mutableStateOf(1) }
    val bitmap = finalBitmap

    if (bitmap == null) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The tab bar shows only for tabs 0 and 1, so the image browser on tab 3 fills the
            // column.
            if (currentTab == 0 || currentTab == 1) {
                TopAppBar {
                    TabRow(
                        selectedTabIndex = 0,
                        modifier = Modifier.fillMaxHeight(),
                        contentColor = MaterialTheme.colors.onSurface,
                        indicator = {},
                        divider = {}
                    ) {
                        Tab(
                            selected = currentTab == 0,
                            onClick = { currentTab = 0 }
                        ) {
                            Icon(
                                painterResource(R.drawable.settings_icon_off),
                                "PDFs"
                            )
                        }
                        Tab(
                            selected = currentTab == 1,
                            onClick = { currentTab = 1 }
                        ) {
                            Icon(
                                painterResource(R.drawable.pdf_icon_off),
                                "PDFs"
                            )
                        }
                    }
                }
            }

            when (currentTab) {
                0 -> {
                    // fileReceived sets the pair, so the next recomposition shows PolygonSet. It
                    // also starts the async temp save at quality 98 with the same bitmap and
                    // rotation.
                    TakeImage(
                        fileReceived = {
                            bitmapAndRotation = it

                            originalSaveTask = coroutineScope.async(Dispatchers.IO) {
                                val tempImage = File(tempFolder, "temp-image.jpg")
                                tempImage.saveJPEG(it.first, rotation = it.second, quality = 98)
                                tempImage
                            }
                        },
                        showImages = {
                            currentTab = 3
                        }
                    )
                }
                1 -> {
                    PdfBrowser()
                }
                3 -> {
                    ImageBrowser(
                        back = { currentTab = 0 }
                    )
                }
            }
        }
    } else {
        // The bitmap captured in this branch is the one the corner step later converts, so it must
        // stay unrecycled until that coroutine has read it.
        PolygonSet(
            originalBitmap = bitmap,
            rotation = rotation!!,
            back = {
                val pair = bitmapAndRotation
                bitmapAndRotation = null

                pair?.let {
                    // Recycled only after the state is cleared, so PolygonSet is no longer shown
                    // drawing it, and once the temp JPEG save that reads it has finished.
                    originalSaveTask?.invokeOnCompletion { _ -> it.first.recycle() }
                }
            },
            setPoints = { corners ->

                coroutineScope.launch(Dispatchers.IO) {
                    // The millisecond time names both outputs. A time of 12345 gives 12345.jpg in
                    // the unwrapped folder and in the original folder.
                    val time = Date().time
                    val takenMat = Mat()
                    // The bitmap is copied into an OpenCV Mat so that unwrap can work on the
                    // chosen corners. Each Mat is released right after use, which frees its native
                    // memory.
                    Utils.bitmapToMat(bitmap, takenMat)

                    val unwrappedMat = unwrap(takenMat, corners)
                    takenMat.release()

                    val resultBitmap = unwrappedMat.toBitmap()
                    unwrappedMat.release()

                    val image = File(unwrappedImageFolder, "$time.jpg")
                    // The unwrapped bitmap gets the capture's rotation and the default quality. It
                    // is recycled straight after the write.
                    image.saveJPEG(resultBitmap, rotation = rotation!!)
                    resultBitmap.recycle()

                    val imageFinal = File(imageFolder, "$time.jpg")
                    // The temp JPEG written by originalSaveTask in fileReceived becomes the original
                    // image, named with the same timestamp as its unwrapped copy so the two
                    // folders stay paired. If no capture ran, originalSaveTask is null and this
                    // throws.
                    originalSaveTask!!.await().renameTo(imageFinal)

                    // Clearing the pair drops the screen back to the tabs; the captured bitmap is
                    // not recycled here, unlike in back.
                    bitmapAndRotation = null
                }
            }
        )
    }
}
