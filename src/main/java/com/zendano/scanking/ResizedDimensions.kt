/*
 * Groups a calculated height, a calculated width and a scale factor as doubles.
 */
package com.zendano.scanking

data class ResizedDimensions(
    val calculatedHeight: Double,
    val calculatedWidth: Double,
    val scale: Double
)
