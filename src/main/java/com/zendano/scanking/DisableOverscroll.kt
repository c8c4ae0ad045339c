package com.zendano.scanking

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/** [content] without the overscroll glow or stretch of its scrolling lists. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DisableOverscroll(content: @Composable () -> Unit) {
    // A null configuration turns off overscroll for every scrolling container nested anywhere
    // inside content.
    CompositionLocalProvider(LocalOverscrollConfiguration provides null, content = content)
}
