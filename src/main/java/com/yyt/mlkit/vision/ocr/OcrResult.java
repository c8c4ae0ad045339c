package com.yyt.mlkit.vision.ocr;

/** Receives the text a VisionImageProcessor recognised (on any thread). */
public interface OcrResult {

    /**
     * An empty string may also mean that recognition failed.
     */
    void result(String result);
}
