/*
 * Builds a PDF from the sorted page images after all pending effect jobs finish, then deletes the
 * working images, routes the file onward and records it in the history table. Cleanup and the
 * history entry happen only when a PDF was produced.
 */
package com.zendano.scanking

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zendano.scanking.sqlite.DatabaseHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext

suspend fun savePdf(
    activeImageEffectProcessors: SnapshotStateMap<String, Job>,
    context: Context,
    pdfFolder: File,
    sortedImages: List<File>,
    fileName: String,
    effectFolder: File,
    uri: Uri?,
    back: () -> Unit,
    isPick: Boolean,
    mode: MutableState<Int>,
    images: State<List<File>>,
    unwrapped: State<List<File>>,
    loading: MutableState<Boolean>
) {
    // The finally block resets loading even after the early return or an exception.
    try {
        // Wait for pending image effects before building the PDF
        activeImageEffectProcessors.values.joinAll()
        // A null result returns here, leaving the source images and effect files in place.
        val file =
            generatePDF(context, mode.value, pdfFolder, sortedImages, fileName)
                ?: return
        images.value.forEach { it.delete() }
        unwrapped.value.forEach { it.delete() }
        effectFolder.listFiles()!!.forEach { it.delete() }
        // Toasts must be shown on the main thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Ok", Toast.LENGTH_SHORT).show()
        }
        // A destination uri takes precedence over pick mode.
        if (uri != null) {
            saveToExternal(context, uri, file)
            back()
        } else if (isPick) fileReturn(context, file)
        else back()
        val helper =
            DatabaseHelper(context, "scanking.db", null, 1)
        val db = helper.writableDatabase
        val path = file.absolutePath
        // Deleting by name first keeps one history row per file name.
        db.delete("history", "name = ?", arrayOf(fileName))
        db.insert("history", null, ContentValues().apply {
            put("name", fileName)
            put("path", path)
            put("file", 3)
        })
        helper.close()
    } finally {
        loading.value = false
    }
}
