package com.zendano.scanking

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ScanActivitypdf : ComponentActivity()  {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is the Compose content returned by pdfView().
        setContent {
            pdfView()
        }
    }
}
