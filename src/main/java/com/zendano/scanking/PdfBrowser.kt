/*
 * Lists the PDFs in the app's PDF folder, newest first, grouped by calendar day under sticky
 * headers. Each row shows a thumbnail, the file name and the time, plus a menu to delete, share or
 * save a copy elsewhere. PdfBrowser reads the folder's file list through observeFile, derives the
 * grouped map from it, and owns the save flow. A row's save action stores the file in fileToSave
 * and launches a create-document picker. The launcher callback then copies that file to the
 * returned URI. PdfLine keeps its own menu and delete-dialog state.
 */
package com.zendano.scanking

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PdfBrowser() {
    val context = LocalContext.current
    // Links the row's save action to the launcher result: it must be set before launch, because
    // the result callback only receives a URI and reads this to know which file to copy.
    var fileToSave by remember { mutableStateOf<File?>(null) }
    val saveExternalLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { gotUri ->
            if (gotUri.resultCode == RESULT_OK) {
                // A missing URI or a missing pending file ends the callback here, before the copy
                // and the toast.
                val uri = gotUri.data?.data ?: return@rememberLauncherForActivityResult
                val f = fileToSave ?: return@rememberLauncherForActivityResult
                saveToExternal(context, uri, f)
                Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show()
            }
            //Always reset the file for save back to null.
            fileToSave = null
        }

    // Remembered so the folder is looked up once, not on every recomposition.
    val pdfFolder = remember { getPdfFolder(context) }
    val pdfFiles = observeFile(pdfFolder)

    // derivedStateOf recomputes only when pdfFiles.value changes. Example: files at 14:02 and
    // 09:15 today and one at 20:40 yesterday become {today: [14:02, 09:15], yesterday: [20:40]}.
    // groupBy keeps first-seen order, so the descending sort sets both the day order and the order
    // inside each day.
    val pdf by remember {
        derivedStateOf {
            pdfFiles.value.sortedByDescending { f -> f.lastModified() }
                .map { f ->
                    val time = Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()).toLocalDateTime()
                    return@map f to time
                }
                .groupBy({ pair -> pair.second.toLocalDate() },
                    { pair -> pair.first to pair.second.toLocalTime() })
        }
    }

    // An empty folder, or an empty list from the observer, shows the centred placeholder text
    // instead of the list.
    if (pdf.isNotEmpty()) {
        LazyColumn(Modifier.padding(5.dp).fillMaxSize()) {
            pdf.forEach { (day, files) ->
                stickyHeader(day) {
                    Card(Modifier.fillMaxWidth()) {
                        // Remembered once while the header stays composed, so the Today/Yesterday
                        // label is based on the date at that moment.
                        val today = remember { LocalDate.now() }
                        val yesterday = remember { today.minusDays(1) }
                        //Show "Today" or "Yesterday" if it's relative to today, else show the date.
                        val dayDisplay = if (today == day) stringResource(R.string.today)
                        else if (yesterday == day) stringResource(R.string.yesterday) else day.toString()

                        Text(dayDisplay, fontSize = 20.sp, textAlign = TextAlign.Center)
                    }
                }
                // Keying by file name keeps each row's remembered state, such as the thumbnail and
                // menu flags, attached to the same file when the list re-sorts. This relies on
                // names being unique within the folder.
                items(files.size, key = { i -> files[i].first.name }) { i ->
                    val (file, time) = files[i]
                    PdfLine(file, time) { f ->
                        fileToSave = f
                        //Launch the save to external.
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            // Asks the system picker to create a new PDF, suggesting the source
                            // file's name. The chosen destination comes back to
                            // saveExternalLauncher's callback.
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            putExtra(Intent.EXTRA_TITLE, f.name)
                            type = "application/pdf"
                        }

                        saveExternalLauncher.launch(intent)
                    }
                }
            }
        }
    } else {
        Box(modifier = Modifier.fillMaxSize()) {
            Text(
                stringResource(R.string.no_pdf_documents),
                modifier = Modifier.align(Alignment.Center),
                fontSize = 22.sp
            )
        }
    }
}

@Preview
@Composable
private fun PdfLinePreview() {
    PdfLine(File("File Name"), LocalTime.now())
}

@Composable
private fun PdfLine(file: File, time: LocalTime, saveExternal: (File) -> Unit = {}) {
    val context = LocalContext.current
    val pick = LocalIsPick.current
    val inspectionMode = LocalInspectionMode.current
    // In preview or inspection mode no thumbnail is rendered; a plain state holding null stands
    // in, and the grey box below is drawn instead.
    val renderedBitmap = if (!inspectionMode) rememberPdfThumbnail(file) else remember { mutableStateOf(null) }
    //This represents if we are showing the context menu.
    var showMore by remember { mutableStateOf(false) }
    //If the user is trying to delete, show the warning.
    var showDeleteWarning by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .clickable {
                // When LocalIsPick is true, tapping hands the file back through fileReturn;
                // otherwise it opens the file with viewFile.
                if (pick) fileReturn(context, file)
                else viewFile(context, file)
            }
            .fillMaxWidth(),
    ) {
        Row(Modifier.padding(10.dp)) {
            Card(Modifier.size(120.dp)) {
                if (inspectionMode) {
                    Box(modifier = Modifier
                        .size(120.dp)
                        .background(color = Color.Gray))
                } else {
                    MyImage(Modifier.size(120.dp), renderedBitmap.value)
                }
            }

            Column(Modifier.padding(start = 3.dp).weight(1f)) {
                Text(text = file.name)
                // Zero-pads hour and minute into HH:mm, e.g. 9:05 becomes "09:05".
                Text(
                    "${
                    time.hour.toString().padStart(2, '0')
                    }:${
                    time.minute.toString().padStart(2, '0')
                    }"
                )
            }

            IconButton(onClick = { showMore = true }, Modifier.align(Alignment.CenterVertically)) {
                Icon(Icons.Filled.MoreVert, null, Modifier.padding(5.dp))

                // Placed inside the IconButton so the menu anchors to the three-dot icon.
                DropdownMenu(expanded = showMore, onDismissRequest = { showMore = false }) {
                    // Delete only raises the confirmation dialog. The menu stays open until the
                    // dialog is closed, and every dialog exit clears showMore as well.
                    DropdownMenuItem(onClick = { showDeleteWarning = true }) {
                        Icon(Icons.Filled.Delete, null, tint = Color.Red)
                    }
                    // Share and save close the menu themselves after handing the file on.
                    DropdownMenuItem(onClick = {
                        shareFile(context, file, "application/pdf")
                        showMore = false
                    }) { Icon(Icons.Filled.Share, null) }
                    DropdownMenuItem(onClick = {
                        saveExternal(file)
                        showMore = false
                    }) { Icon(Icons.Filled.Save, null) }
                }
            }
        }
    }

    // All three ways out of the dialog (outside tap, back press, either button) clear both flags.
    // Only the confirm button calls deletePdf.
    if (showDeleteWarning)
        AlertDialog(onDismissRequest = {
            showMore = false
            showDeleteWarning = false
        },
            confirmButton = {
                Button(onClick = {
                    showMore = false
                    showDeleteWarning = false
                    deletePdf(context, file)
                }) { Text(stringResource(R.string.yes)) }
            },
            dismissButton = {
                Button(onClick = {
                    showMore = false
                    showDeleteWarning = false
                }) { Text(stringResource(R.string.no)) }
            },
            title = {
                Text(stringResource(R.string.warning), fontSize = 30.sp)
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true))
}
