// helpersHashCode is ConstraintLayout's @PublishedApi internal, read here as its inline content does
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zendano.scanking

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
fun ImageBrowserConstraintContent(
    scope: ConstraintLayoutScope,
    onHelpersChanged: () -> Unit,
    pagerState: PagerState,
    sortedImages: List<File>,
    modeState: MutableState<Int>,
    changedRotationState: MutableState<Int>,
    activeImageEffectProcessors:
        SnapshotStateMap<String, Job>,
    imageFolder: File,
    effectFolder: File,
    context: Context,
    unwrappedFolder: File,
    back: () -> Unit,
    loadingState: MutableState<Boolean>,
    changingEffectState: MutableState<Boolean>,
    currentPage: File?,
    coroutineScope: CoroutineScope,
    wantToDeleteAllState: MutableState<Boolean>,
    imagesState: State<List<File>>,
    unwrappedState: State<List<File>>,
) {
    // Read before reset and the declarations below, so the check at the end compares the helper
    // state from before this pass with the state this pass leaves behind.
    val valueHash = scope.helpersHashCode
    // Clears the references and helpers left by the previous composition, so createRefs hands out
    // refs for this pass only and the constraints declared below start from an empty scope.
    scope.reset()
    // Both refs go to the pager content, and pagerNavRef also places the column below through
    // PagerNavConstraints.
    val (pagerRef, pagerNavRef) = scope.createRefs()
    // The pager content gets this scope and both refs, so the constraints it declares belong to
    // this same layout pass; it is wrapped in DisableOverscroll.
    DisableOverscroll(
        content = {
            ImageBrowserPagerContent(
                pagerState,
                scope,
                pagerRef,
                pagerNavRef,
                sortedImages,
                modeState,
                changedRotationState,
                activeImageEffectProcessors,
                imageFolder,
                effectFolder,
                context,
                unwrappedFolder,
                back,
                loadingState,
            )
        },
    )
    Column(
        modifier =
            with(scope) {
                Modifier.constrainAs(
                    pagerNavRef,
                    PagerNavConstraints,
                )
            }.fillMaxWidth(),
    ) {
        // The top row holds only the page counter, padded 10 dp above the action bar.
        Row(
            modifier =
                Modifier
                    .padding(bottom = 10.dp)
                    .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows a one-based position: currentPage counts from zero, so the third of 7 pages
            // reads 3/7.
            Text(
                text =
                    "${pagerState.currentPage +
                        1}/${sortedImages.size}",
                modifier =
                    Modifier.background(
                        MaterialTheme.colors.primary,
                        CircleShape,
                    ).padding(
                        horizontal = 8.dp,
                        vertical = 5.dp,
                    ),
            )
        }
        // An action bar of three buttons spread with SpaceAround, on the theme background color.
        Row(
            modifier =
                Modifier.fillMaxWidth().background(
                    MaterialTheme.colors.background,
                ),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // remember has no keys, so one action is built on first composition and reused
            // afterwards, still holding the changingEffectState object it got then.
            IconButton(
                onClick =
                    remember {
                        ToggleChangingEffectAction(changingEffectState)
                    },
                content = ImageBrowserIcons.effect,
            )
            // Not remembered: a new action is built on every recomposition, so it carries the
            // current currentPage and the other arguments as they are now.
            IconButton(
                onClick = RotatePageAction(currentPage, coroutineScope, loadingState, activeImageEffectProcessors, effectFolder, changedRotationState),
                content = ImageBrowserIcons.rotate,
            )
            IconButton(
                onClick = remember {
                    // Uses the same keyless remember as the effect button, so the action keeps the
                    // wantToDeleteAllState object from first composition.
                    OpenDeleteAllAction(wantToDeleteAllState)
                },
                content = ImageBrowserIcons.deleteAll,
            )
        }
    }
    // The confirmation dialog exists only while this flag is true, and dismissing goes through
    // DismissDeleteAllAction, also remembered once, with the same flag.
    if (wantToDeleteAllState.value) {
        AlertDialog(
            onDismissRequest = remember {
                DismissDeleteAllAction(wantToDeleteAllState)
            },
            confirmButton = {
                DeleteAllConfirmButton(effectFolder, back, imagesState, unwrappedState)
            },
            dismissButton = {
                DeleteAllDismissButton(wantToDeleteAllState)
            },
            title = ImageBrowserIcons.deleteAllTitle)
    }
    // Let the layout re-measure when helper declarations changed during this pass.
    if (scope.helpersHashCode != valueHash) onHelpersChanged()
}
