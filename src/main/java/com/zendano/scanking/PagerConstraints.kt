/*
 * Constrains the pager inside a ConstraintLayout. It spans the parent horizontally and runs from
 * the parent's top down to the bottom bar's top.
 */
package com.zendano.scanking

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class PagerConstraints(private val bottomBar : ConstrainedLayoutReference) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(constrainScope.parent.top)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
        constrainScope.bottom.linkTo(bottomBar.top)
        // fillToConstraints sets the height to the gap between the top and bottom links, so the
        // pager ends where the bottom bar begins.
        constrainScope.height = Dimension.fillToConstraints
    }
}
