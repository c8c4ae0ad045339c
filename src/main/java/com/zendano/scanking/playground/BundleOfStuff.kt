/*
 * Shows a horizontal row of two buttons above a content area, and swaps that area between
 * CameraSimple and LiveCameraProcessing based on one remembered integer. Pressing a button writes
 * its index, Compose recomposes, and the when block draws the matching screen.
 */
package com.zendano.scanking.playground

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun BundleOfStuff() {
    // Starts at 0, so CameraSimple shows first; remember keeps the choice across recompositions.
    var state: Int by remember { mutableStateOf(0) }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyRow(modifier = Modifier.fillMaxWidth()) {
            item {
                Button(
                    onClick = { state = 0 },
                    content = { Text("Simple Preview") }
                )
            }

            item {
                Button(
                    onClick = { state = 1 },
                    content = { Text("Live Processing") }
                )
            }
        }
        // Only 0 and 1 are ever assigned, so one of the two branches always matches.
        when (state) {
            0 -> CameraSimple()
            1 -> LiveCameraProcessing()
        }
    }
}
