package com.zendano.scanking

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

/** True while another app has asked the scanner for a PDF: a tapped or saved PDF goes back to it. */
val LocalIsPick = staticCompositionLocalOf { false }

/** ScanActivity's screen: the scanner's tabs once the camera permission is granted. */
@Composable
fun Import() = PickMode { PermissionRequester { Root() } }

/** ScanActivitypdf's screen: the same, opening on the PDF tab. */
@Composable
fun pdfView() = PickMode { PermissionRequester { Rootpdf() } }

/** [content] in pick mode when the activity was started to pick or get a PDF. */
@Composable
private fun PickMode(content: @Composable () -> Unit) {
    // The context must be an Activity. An intent with no action, or any other action, leaves pick
    // mode off.
    val action = (LocalContext.current as Activity).intent.action
    CompositionLocalProvider(
        LocalIsPick provides (action == Intent.ACTION_PICK || action == Intent.ACTION_GET_CONTENT),
        content = content
    )
}

/** A content uri of one of the app's files, through its FileProvider. */
fun contentUri(context: Context, file: File) =
    FileProvider.getUriForFile(context, "${context.packageName}.provider", file)

/** Hands the PDF [file] back to the app that asked for one and closes the scanner. */
fun fileReturn(context: Context, file: File) {
    val activity = context as Activity
    // This posts to the UI thread, so it may be called from a background coroutine. The result is
    // set before finish so the asking app receives it.
    activity.runOnUiThread {
        // The read grant covers only this uri and only for the app receiving the result.
        activity.setResult(
            Activity.RESULT_OK,
            Intent().setDataAndType(contentUri(context, file), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        activity.finish()
    }
}
