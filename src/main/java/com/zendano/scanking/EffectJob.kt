/*
 * Reads the mode once at call time and passes it with the image file to
 * getOrCreateEffectImageFile. The resulting file is published through fileState.
 */
package com.zendano.scanking

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun effectJob(
    imageFile: File,
    context: Context,
    modeState: MutableState<Int>,
    fileState: MutableState<File?>
) {
    fileState.value = getOrCreateEffectImageFile(
        imageFile, context, modeState.value
    )
}
