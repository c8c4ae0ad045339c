/*
 * Draws a back-arrow icon button for the top bar and hands taps straight to the back callback.
 */
package com.zendano.scanking

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

@Composable
internal fun ImageBrowserNavIcon(back : () -> Unit) {
    IconButton(
        onClick = back
    ) {
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}
