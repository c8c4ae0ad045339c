/*
 * Shows one page of an image pager and keeps an effect-processed version of that page's file up to
 * date. A LaunchedEffect runs effectJob on a background dispatcher whenever the file, modeState or
 * changedRotationState changes. It records the running job in activeImageEffectProcessors under
 * the file name and removes it when the effect ends. effectJob receives imageFileState, whose
 * value MyImage draws and a click passes to viewPicture. The close button and repeated
 * IOExceptions both delete the file and its copies in imageFolder and effectFolder, then call back
 * once unwrappedFolder is empty.
 */
package com.zendano.scanking

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope

/**
 * Holds the shared state and folders each page needs, so the pager content lambda can call invoke
 * for any page index.
 */
class ImageBrowserPage(private val sortedImages: List<File>,
                       private val pagerState: PagerState,
                       private val modeState: MutableState<Int>,
                       private val changedRotationState: MutableState<Int>,
                       private val activeImageEffectProcessors: SnapshotStateMap<String, Job>,
                       private val imageFolder: File,
                       private val effectFolder: File,
                       private val context: Context,
                       private val unwrappedFolder: File,
                       private val back: () -> Unit,
                       private val loadingState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(pagerScope: PagerScope, page: Int) {
        // page must be a valid index into sortedImages, otherwise this throws
        // IndexOutOfBoundsException.
        val file = sortedImages[page]
        val scale = remember {mutableStateOf(1f)}
        // Keyed on pagerState and page, so the graphics object and its captured scale state are
        // rebuilt only when either key changes.
        Box(modifier = Modifier.graphicsLayer(remember(pagerState, page) { PagerPageGraphics(pagerState, page, scale) }),
            contentAlignment = Alignment.TopStart,
        ) {
            // Starts true, so the spinner shows before the effect's first pass finishes.
            val loading = remember{mutableStateOf(true)}
            val imageFileState: MutableState<File?> = remember{mutableStateOf(null)}
            // A change to any key cancels the running effect and starts a new pass with the new
            // values.
            LaunchedEffect(file, modeState.value, changedRotationState.value) {
                loading.value = true
                try {
                    // Up to four attempts; an IOException from effectJob (a file missing, or deleted
                    // while its effect image is written) triggers a one-second wait and retry, and
                    // a successful await breaks out early.
                    for (i in 0..3) {
                        try {
                            // supervisorScope and await: a failed job hands its exception to the
                            // catch below instead of ending the whole effect.
                            supervisorScope {
                                val job = async(Dispatchers.Default) {
                                    effectJob(file, context, modeState, imageFileState)
                                }
                                // Keyed by file name alone, so two files with the same name share
                                // one entry.
                                activeImageEffectProcessors[file.name] = job
                                job.await()
                            }
                            break
                        } catch(_: IOException) {
                            // Cleanup happens on the third failure; after the delay the fourth
                            // pass still runs on the now-deleted file.
                            if (i == 2) {
                                file.delete()
                                File(imageFolder, file.name).delete()
                                File(effectFolder, file.name).delete()
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.error),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // listFiles returns null when the folder does not exist, so the !!
                                // would throw here.
                                if (unwrappedFolder.listFiles()!!.isEmpty()) {
                                    back()
                                }
                            }
                            delay(1000) // 等待文件生成
                        }
                    }
                    // Reached after a success or after all four passes fail, so the spinner is
                    // removed either way unless imageFileState stays null.
                    loading.value = false
                } finally {
                    // Also runs when a key change cancels the effect.
                    activeImageEffectProcessors.remove(file.name)
                }
            }
            MyImage(
                modifier = Modifier
                    .padding(5.dp)
                    .fillMaxSize()
                    .clickable {
                        if (imageFileState.value != null)
                            viewPicture(context, imageFileState.value!!)
                    },
                file = imageFileState.value,
                refresh = loading.value or loadingState.value,
                imageViewMode = modeState.value + changedRotationState.value
            )
            // The spinner stays while no image file has been produced, even after loading ends.
            if (imageFileState.value == null || loading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(), // 填充父容器
                    contentAlignment = Alignment.Center // 对齐方式：水平和垂直居中
                ) {
                    CircularProgressIndicator()
                }
            }
            // Exceptions from the three deletions are ignored, and the empty-folder check still
            // runs afterwards.
            CloseButton(onClick = {
                try {
                    file.delete()
                    File(imageFolder, file.name).delete()
                    File(effectFolder, file.name).delete()
                } catch (_: Exception){}
                if (unwrappedFolder.listFiles()!!.isEmpty()) {
                    back()
                }
            })
        }
    }
}
