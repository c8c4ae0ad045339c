/*
 * Shows the scanned pages as a swipeable document, exports them as a PDF and lets the user pick a
 * different image effect mode. The unwrapped folder's file list is observed and sorted by name,
 * and that sorted list feeds the pager, the current page and the save action, so all three
 * recompute whenever files change. Saving checks and bumps a usage counter in shared preferences.
 * It then either hands off to savePdf for the pdf folder or builds a PdfDocument here and writes
 * it to a picked uri. The loading flag blocks system back and drives the loading dialog, and it is
 * also passed to savePdf and resetEffects.
 */
package com.zendano.scanking

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.constraintlayout.compose.ConstraintLayout
import com.zendano.scanking.ui.CheckOrderActivity
import com.zendano.scanking.ui.UserActivity
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ImageBrowser(back: () -> Unit) {
    val context = LocalContext.current
    val loading = remember { mutableStateOf(false) }
    // While true the ChangingEffect dialog is shown, and both of its callbacks set it back to
    // false.
    val changingEffect = remember { mutableStateOf(false) }
    val changedRotation = remember { mutableStateOf(0) }
    val preferences = rememberScannerSharedPrefs()
    // The starting mode comes from the stored effect_mode, and when nothing is stored it is 2,
    // which modeName labels as black and white.
    val mode = remember { mutableStateOf(preferences.getInt("effect_mode", 2)) }
    val scope = rememberCoroutineScope()

    val isPick = LocalIsPick.current

    val wantToDeleteAll = remember { mutableStateOf(false) }


    // System back is disabled while loading is true, so a save or an effect reset in progress
    // cannot be left through the back gesture.
    BackHandler(!loading.value, back)
    // Folders are resolved once and reused for as long as this composable stays in the
    // composition.
    val imageFolder = remember { getImageFolder(context) }
    val unwrappedFolder = remember { getUnwrappedImageFolder(context) }
    val effectFolder = remember { getEffectImageFolder(context) }
    val pdfFolder = remember { getPdfFolder(context) }


    val images = observeFile(imageFolder)
    val unwrapped = observeFile(unwrappedFolder)
    // Sorting is by plain string comparison of names, so 10.jpg comes before 2.jpg and page order
    // follows the file naming.
    val sortedImages = remember(unwrapped.value) {
        unwrapped.value.sortedWith(compareBy {
            it.name
        })
    }

    // Running effect jobs keyed by string, held in a state map so the content, savePdf and
    // resetEffects all see the same entries.
    val activeImageEffectProcessors = remember { mutableStateMapOf<String, Job>() }

    // Keyed on the page list, so a save takes the pages shown when it is asked for.
    val savePDF: (Uri?, String) -> Unit = remember(sortedImages) {
        { uri: Uri?, fileName: String ->
            val sharedPreferences =
                context.getSharedPreferences("scankingInfo", Activity.MODE_PRIVATE)
            // scanTimes counts saves made so far and is read before this save is counted.
            var costTimes = sharedPreferences.getInt("scanTimes", 0)
            // Trial used up: send the user to the membership screen instead of saving
            if (costTimes > CheckOrderActivity.freeTimes && CheckOrderActivity.money > 0 && CheckOrderActivity.userVip < 1) {
                Toast.makeText(
                    context,
                    "试用期已经结束，请升级到高级会员",
                    Toast.LENGTH_SHORT
                ).show()

                val intent = Intent()
                intent.setClass(context, UserActivity::class.java)
                context.startActivity(intent)
            } else {
                // The counter is raised and committed synchronously before any export work starts,
                // so a save that later fails is still counted.
                costTimes = costTimes + 1

                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                editor.putInt("scanTimes", costTimes)
                editor.commit()
                // Loading is set on the calling thread before launching, so the dialog and the
                // back block take effect at once.
                loading.value = true
                // Without a picked uri the PDF goes to the pdf folder
                if (uri == null) scope.launch(Dispatchers.IO) {
                    savePdf(activeImageEffectProcessors, context, pdfFolder, sortedImages, fileName, effectFolder,
                        null, back, isPick, mode, images, unwrapped, loading)
                } else scope.launch(Dispatchers.Default) {
                    val document = PdfDocument()
                    try {
                        withContext(Dispatchers.IO) {
                            for ((index, image) in sortedImages.withIndex()) {
                                Log.i(TAG, "Processing $image")
                                // A file deleted after the list was observed, or one that cannot
                                // be decoded, is skipped rather than failing the whole export, so
                                // the PDF can end up with fewer pages than were shown.
                                if (image.exists()) {
                                    val bitmap = BitmapFactory
                                        .decodeFile(
                                            image.absolutePath
                                        ) ?: continue

                                    Log.i(TAG, "bitmap $bitmap photo size: ${bitmap.byteCount}")
                                    // Each page is sized to the bitmap's pixel dimensions, and its
                                    // page number is the image's position in the sorted list, so
                                    // skipped files leave gaps in those numbers.
                                    val pageInfo =
                                        PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index)
                                            .create()
                                    val page = document.startPage(pageInfo)
                                    // With a null source rect and a destination equal to the
                                    // bitmap bounds, the whole image is drawn at one to one scale.
                                    val frameRect = Rect(0, 0, bitmap.width, bitmap.height)
                                    page.canvas.drawBitmap(bitmap, null, frameRect, null)
                                    document.finishPage(page)
                                }
                            }
                            // The write switches to the main thread. If openFileDescriptor returns
                            // null, nothing is written and no error is shown.
                            withContext(Dispatchers.Main) {
                                try {
                                    // The descriptor is opened read-write, and use closes it after
                                    // writeTo finishes or throws.
                                    uri?.let { context.contentResolver.openFileDescriptor(it, "rw") }?.use {
                                        val fileOutputStream = FileOutputStream(it.fileDescriptor)
                                        document.writeTo(fileOutputStream)
                                    }
                                } catch (e: IOException) {
                                    Toast.makeText(
                                        context,
                                        "上次出错😖",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    e.printStackTrace()
                                }
                            }

                        }
                    } finally {
                        document.close()
                        // When picking, the uri is opened for viewing inside this app's own
                        // package, and because this runs in finally it happens even if writing
                        // failed.
                        if (isPick) {
                            withContext(Dispatchers.Main) {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        uri
                                    ).apply { setPackage(context.packageName) })
                            }
                        }
                        // In the finally block, so loading ends and BackHandler comes back even
                        // when an exception escapes.
                        loading.value = false
                    }
                }
            }
        }
    }

    // Only a RESULT_OK result that carries a data uri leads to a save, and any other outcome is
    // dropped silently.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                it.data?.data?.let { data ->
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss")
                    // A title returned by the picker is used first, otherwise a timestamp name in
                    // year-month-day-hourminutesecond form with a .pdf suffix.
                    val fileName = it.data?.getStringExtra(Intent.EXTRA_TITLE)
                        ?: (LocalDateTime.now().format(formatter) + ".pdf")
                    savePDF(data, fileName)
                }
            }
        }

    // The pager opens on the last page. With no pages, size minus one is -1, which coerceAtLeast
    // lifts to 0.
    val pagerState =
        rememberPagerState(pageCount = { sortedImages.size }, initialPage = (sortedImages.size - 1).coerceAtLeast(0))
    val currentPageIndex = pagerState.currentPage
    // getOrNull yields null when the list is empty or when the index is past the end after files
    // were removed.
    val currentPage = remember(sortedImages, currentPageIndex) {
        sortedImages.getOrNull(pagerState.currentPage)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(id = R.string.document),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = back) {
                        Icon(Icons.Default.ArrowBack, null)
                    }
                },
                actions = {
                    ImageBrowserActions(loading, savePDF)
                }
            )
        },
    ) {
        ConstraintLayout(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // The ConstraintLayout scope is passed in so the content can place its parts with
            // constraints, together with the shared state it reads and changes.
            ImageBrowserConstraintContent(
                this, {}, pagerState, sortedImages, mode, changedRotation, activeImageEffectProcessors,
                imageFolder, effectFolder, context, unwrappedFolder, back, loading, changingEffect,
                currentPage, scope, wantToDeleteAll, images, unwrapped,
            )
        }
    }

    ChangingEffect(changingEffect.value, {
        changingEffect.value = false
    }, { newMode ->
        changingEffect.value = false
        // Choosing the mode that is already active only closes the dialog and starts no work.
        if (mode.value != newMode) {
            // Loading is raised before the reset is launched, so the dialog covers the whole
            // reset.
            loading.value = true
            scope.launch(Dispatchers.Default) {
                // Effects of the previous mode are no longer wanted
                resetEffects(activeImageEffectProcessors, preferences, newMode, effectFolder, mode, loading)
            }
        }
    })

    LoadingDialog(loading.value)
}

@Composable
private fun ChangingEffect(display: Boolean, back: () -> Unit, change: (Int) -> Unit) {
    if (display)
        Dialog(
            onDismissRequest = back,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            Box(contentAlignment = Alignment.Center) {
                LazyColumn(content = ChangingEffectItems(change))
            }
        }
}


@Composable
fun modeName(mode: Int) =
    when (mode) {
        0 -> stringResource(id = R.string.normal)
        1 -> stringResource(id = R.string.auto)
        2 -> stringResource(id = R.string.black_and_white)
        3 -> stringResource(id = R.string.document)
        else -> {
            "Histogram"
        }
    }
