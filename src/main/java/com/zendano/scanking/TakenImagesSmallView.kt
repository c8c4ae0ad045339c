/*
 * Shows a 50 dp clickable thumbnail of the newest file in the image folder, with a badge counting
 * its files. The newest file is recomputed when the observed list changes, and its bitmap is
 * decoded on the IO dispatcher.
 */
package com.zendano.scanking

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun TakenImagesSmallView(click: () -> Unit) {
    // Under inspection mode, a same-size empty box stands in, so no folder is read.
    if (LocalInspectionMode.current) {
        Box(modifier = Modifier.size(50.dp))
        return
    }
    val context = LocalContext.current
    val folder = remember {
        getImageFolder(context)
    }
    val files = observeFile(folder)
    // Picked by latest modification time; null when the folder is empty.
    val file = remember(files.value) {
        files.value.maxByOrNull { it.lastModified() }
    }
    val bitmap = remember {
        mutableStateOf<Pair<Bitmap, Int>?>(null)
    }
    // Restarts when the newest file changes; a null file resets the bitmap to null.
    LaunchedEffect(file) {
        launch(Dispatchers.IO) {
            bitmap.value = file?.toBitmap(300)
        }
    }
    // An empty folder keeps the 50 dp slot but offers no click target.
    if (file == null) {
        Box(modifier = Modifier.size(50.dp))
        return
    }
    Box(modifier = Modifier
        .size(50.dp)
        .clickable {
            click()
        }, contentAlignment = Alignment.TopStart) {
        // Until decoding finishes, no bitmap is passed and rotation falls back to 0.
        MyImage(
            bitmap = bitmap.value?.first,
            rotation = bitmap.value?.second ?: 0,
            clipFill = true
        )
        Badge(number = files.value.size, modifier = Modifier.align(Alignment.TopEnd))
    }
}
