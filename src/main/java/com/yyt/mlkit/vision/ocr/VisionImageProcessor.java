package com.yyt.mlkit.vision.ocr;

import android.graphics.Bitmap;

/** Recognises the text of bitmaps and hands it to its OcrResult. */
public interface VisionImageProcessor {

    /**
     * Replaces the receiver; results still in flight go to whichever receiver is set when they
     * finish.
     */
    void setOcrResult(OcrResult ocrResult);

    void processBitmap(Bitmap bitmap);

    /** Stops processing and releases resources. */
    void stop();
}
