package com.zendano.scanking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A view laid over a preview or image, for the graphics of a VisionImageProcessor's results. */
public class GraphicOverlay extends View {

    /**
     * This two-argument constructor lets the view be inflated from XML layouts.
     */
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
