/*
 * Switches the image effect mode. It stops every running effect job, stores the mode, and empties
 * the effect folder, then publishes the mode and ends loading.
 */
package com.zendano.scanking

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.edit

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal suspend fun resetEffects(
    activeImageEffectProcessors: SnapshotStateMap<
        String,
        Job,
    >,
    prefs: SharedPreferences,
    mode: Int,
    effectFolder: File,
    modeState: MutableState<Int>,
    loadingState: MutableState<Boolean>,
) {
    // Cancels a copied list of the jobs, then suspends until each one has finished.
    activeImageEffectProcessors.values.toList().apply {
        forEach { it.cancel() }
        joinAll()
    }
    prefs.edit {
        putInt("effect_mode", mode)
    }
    // !! throws when listFiles returns null, which leaves modeState and loadingState unchanged.
    effectFolder.listFiles()!!.forEach { it.delete() }
    // Published after the old effect files are gone, so the pages' new jobs cannot pick them up.
    modeState.value = mode
    loadingState.value = false
}
