package com.zendano.scanking;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

/**
 * An interface to process images.
 */
public interface VisionImageProcessor {

    /** Processes a bitmap image. */
    void processBitmap( Bitmap bitmap ,  GraphicOverlay graphicOverlay);

    /** Processes ByteBuffer image data. */
    void processByteBuffer(
             ByteBuffer data,
             FrameMetadata frameMetadata,
             GraphicOverlay graphicOverlay)
            throws MlKitException;

    /** Processes ImageProxy image data. */
    void processImageProxy( ImageProxy image,  GraphicOverlay graphicOverlay)
            throws MlKitException;

    /** Stops processing and releases resources. */
    void stop();
}
