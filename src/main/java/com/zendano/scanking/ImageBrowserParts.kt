/*
 * Pieces of the image browser screen: the pager content, the navigation bar's constraints, small
 * Function0 actions, the delete-all buttons and the shared icons. The actions change MutableState
 * flags owned by the caller, and the screen reacts to them. RotatePageAction shares the
 * activeImageEffectProcessors map, which is keyed by page file name. It waits for that page's
 * effect job before it rewrites the EXIF orientation and drops the stale effect image.
 */
package com.zendano.scanking

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The pages, one [ImageBrowserPage] each, above the navigation bar [pagerNavRef]. */
@Composable
fun ImageBrowserPagerContent(
    pagerState: PagerState,
    scope: ConstraintLayoutScope,
    pagerRef: ConstrainedLayoutReference,
    pagerNavRef: ConstrainedLayoutReference,
    sortedImages: List<File>,
    modeState: MutableState<Int>,
    changedRotationState: MutableState<Int>,
    activeImageEffectProcessors: SnapshotStateMap<String, Job>,
    imageFolder: File,
    effectFolder: File,
    context: Context,
    unwrappedFolder: File,
    back: () -> Unit,
    loadingState: MutableState<Boolean>,
) {
    // Rebuilt only when the sorted image list changes. The other arguments are captured when it is
    // built, so different state objects or folders passed later are not seen until the list
    // changes.
    val pages = remember(sortedImages) {
        ImageBrowserPage(sortedImages, pagerState, modeState, changedRotationState, activeImageEffectProcessors,
            imageFolder, effectFolder, context, unwrappedFolder, back, loadingState)
    }
    // Each page index goes to the remembered pages, with the pager's item scope as receiver.
    HorizontalPager(
        pagerState,
        with(scope) { Modifier.constrainAs(pagerRef, PagerConstraints(pagerNavRef)) },
    ) { page -> pages.invoke(this, page) }
}

/** The navigation bar across the bottom. */
internal object PagerNavConstraints : Function1<ConstrainScope, Unit> {
    /**
     * Start and end are linked to the parent, so the bar spans the width. There is no top link, so
     * it sits at the bottom.
     */
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
    }
}

/**
 * A plain Function0 that can be passed directly as an onClick. Each call flips the flag, so two
 * calls leave it unchanged.
 */
internal class ToggleChangingEffectAction(private val changingEffect: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        changingEffect.value = !changingEffect.value
    }
}

/**
 * Turns the current page a quarter clockwise (its EXIF orientation) once its effect job is done,
 * and drops its effect image so the page's job makes it again in the current mode.
 */
internal class RotatePageAction(
    private val currentPage: File?,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val activeImageEffectProcessors: SnapshotStateMap<String, Job>,
    private val effectFolder: File,
    private val changedRotation: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // With no current page, nothing is launched and loading is never set.
        val page = currentPage ?: return
        // Set on the calling thread before the launch, so loading shows at once.
        loading.value = true
        scope.launch(Dispatchers.IO) {
            try {
                // Suspends until that page's effect job completes. A page with no entry in the map
                // goes straight on.
                activeImageEffectProcessors[page.name]?.join()
                ExifInterface(page).apply {
                    // rotate(90) adds a quarter turn to the stored orientation, for example normal
                    // becomes 90 and 270 wraps to normal. saveAttributes rewrites the file and
                    // throws on failure, which skips the lines below.
                    rotate(90)
                    saveAttributes()
                }
                // Effect images copy the original's EXIF rotation when getOrCreateEffectImageFile
                // makes them. This one would keep the old orientation, so it is deleted and made
                // again.
                File(effectFolder, page.name).delete()
                // Readers of this counter learn that a rotation happened. It is written from the
                // IO thread.
                changedRotation.value += 1
            } finally {
                // Runs even when join is cancelled or the EXIF write throws, so the loading
                // indicator never stays on.
                loading.value = false
            }
        }
    }
}

/**
 * Only opens the dialog. DismissDeleteAllAction clears the same flag.
 */
internal class OpenDeleteAllAction(private val wantToDeleteAll: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        wantToDeleteAll.value = true
    }
}

internal class DismissDeleteAllAction(private val wantToDeleteAll: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        wantToDeleteAll.value = false
    }
}

/** Deletes every page (originals, unwrapped and effect images) and leaves the browser. */
@Composable
internal fun DeleteAllConfirmButton(
    effectFolder: File,
    back: () -> Unit,
    images: State<List<File>>,
    unwrapped: State<List<File>>,
) {
    // The lists are read at click time. The effect folder is emptied wholesale, and a null
    // listFiles result (no folder) skips it. back runs only after every delete has been attempted,
    // and delete failures are ignored.
    Button(onClick = {
        images.value.forEach { it.delete() }
        unwrapped.value.forEach { it.delete() }
        effectFolder.listFiles()?.forEach { it.delete() }
        back()
    }) { Text(stringResource(R.string.yes)) }
}

@Composable
internal fun DeleteAllDismissButton(wantToDeleteAll: MutableState<Boolean>) {
    // Clicking No only clears the flag, and no file is touched.
    Button(onClick = DismissDeleteAllAction(wantToDeleteAll)) { Text(stringResource(R.string.no)) }
}

/** The image browser's icons and the delete-all dialog's title. */
internal object ImageBrowserIcons {
    /**
     * Each icon is one shared lambda. Content descriptions are fixed English strings, while the
     * title comes from resources.
     */
    val effect: @Composable () -> Unit = { Icon(Icons.Filled.AutoFixHigh, "effect") }
    val rotate: @Composable () -> Unit = { Icon(Icons.Filled.RotateRight, "rotate") }
    val deleteAll: @Composable () -> Unit = { Icon(Icons.Filled.DeleteForever, "delete all") }
    val deleteAllTitle: @Composable () -> Unit = { Text(stringResource(R.string.delete_all_images)) }
}

/** A small round button with a cross. */
@Composable
fun CloseButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The background comes after the caller's modifier, so the white circle sits inside any
    // padding that modifier adds.
    IconButton(onClick, modifier.background(Color.White, CircleShape)) {
        Icon(Icons.Filled.Close, "close", tint = Color.Red)
    }
}
