/*
 * Renders a Scaffold with an empty top bar whose content is a single column holding one fixed line
 * of text.
 */
package com.zendano.scanking.playground

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
fun CameraSimple() {
    Scaffold(
        topBar = {
        },
        content = {
            Column {
                Text(text = "this is content")
            }
        },
    )
}
