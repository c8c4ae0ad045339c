/*
 * Adds a save-PDF text action to the image browser's top-bar row. A tap asks savePDF to write a
 * PDF named after the current local time, and taps are ignored while loadingState is true.
 */
package com.zendano.scanking

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Composable
internal fun RowScope.ImageBrowserActions(
    loadingState: MutableState<Boolean>,
    savePDF: (Uri?, String) -> Unit
) {
    // The name is the date and 24-hour time with zero padding and no separators in the time part,
    // so a tap at 14:05:09 yields a name ending in -140509.pdf.
    Text(
        text = stringResource(id = R.string.save_pdf),
        modifier = Modifier
            .padding(end = 8.dp)
            .clickable(enabled = !loadingState.value, onClick = {
                // No target Uri yet; the file name is the current timestamp
                savePDF(
                    null,
                    "${
                        LocalDateTime.now()
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss"))
                    }.pdf"
                )
            }), textAlign = TextAlign.Center
    )
}
