/*
 * Builds the graphics layer for one pager page. Each time it runs, it measures how far this page
 * is from the current scroll position, then shrinks and fades the page by that distance. It also
 * multiplies in a shared zoom factor.
 */
package com.zendano.scanking

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.util.lerp
import kotlin.math.absoluteValue

internal class PagerPageGraphics(
    private val pagerState: PagerState,
    private val page: Int,
    private val zoomScaleState: MutableState<Float>
) :
    Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Pages further from the current one shrink and fade out
        val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction).absoluteValue
        // The distance is clamped to one, so a distance of 0.75 scales to 0.8875, and pages one or
        // more away stay at 0.85.
        val scale = lerp(0.85f, 1f, 1f - pageOffset.coerceIn(0f, 1f))

        graphicsLayer.scaleX = scale * zoomScaleState.value
        graphicsLayer.scaleY = scale * zoomScaleState.value
        // With the same clamp, a distance of 0.75 gives alpha 0.625, and distant pages stay at
        // half opacity.
        graphicsLayer.alpha = lerp(0.5f, 1f, 1f - pageOffset.coerceIn(0f, 1f))
    }
}
