/*
 * Activity that loads OpenCV's native library before setting the Compose content to Import, so
 * OpenCV is loaded before that screen uses it.
 */
package com.zendano.scanking

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.opencv.android.OpenCVLoader

class ScanActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OpenCVLoader.initLocal()
        setContent {
            Import()
        }
    }

}
