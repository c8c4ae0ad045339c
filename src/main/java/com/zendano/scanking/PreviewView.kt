/*
 * Hosts a CameraX PreviewView in Compose and returns its surface provider, so the caller can
 * attach a Preview use case to it. Both the view and the provider are remembered, so
 * recompositions keep the same view.
 */
package com.zendano.scanking

import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun previewView(
    modifier: Modifier = Modifier,
    builder: PreviewView.() -> Unit = {}
): Preview.SurfaceProvider {
    val context = LocalContext.current
    val previewView = remember { PreviewView(context) }
    val surfaceProvider = remember { previewView.surfaceProvider }

    // The factory runs only when the view is first created, so the builder is applied once.
    AndroidView(factory = {
        previewView.apply(builder)
    }, modifier = modifier)

    return surfaceProvider
}
