/*
 * Wraps an ML Kit text recognizer built from the given options and implements VisionImageProcessor
 * with it. processBitmap submits a bitmap and returns at once, and the task's listeners later pass
 * the text to the OcrResult given to setOcrResult. That callback is read only when a recognition
 * finishes, so it should be set before bitmaps are submitted. stop closes the recognizer.
 */
package com.yyt.mlkit.vision.ocr.java.textdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.yyt.mlkit.vision.ocr.OcrResult;
import com.yyt.mlkit.vision.ocr.VisionImageProcessor;

/**
 * Runs ML Kit's text recogniser for the given options (script) and hands the recognised text to
 * the OcrResult; a failed recognition hands on an empty text.
 */
public class TextRecognitionProcessor implements VisionImageProcessor {

    private static final String TAG = "TextRecProcessor";

    private final TextRecognizer textRecognizer;
    /**
     * Used only to label the failure log.
     */
    private final String lang;
    /**
     * Checked when each task finishes rather than when it is submitted, so a result that arrives
     * while this is null is dropped.
     */
    private OcrResult ocrResult;

    public TextRecognitionProcessor(Context context, TextRecognizerOptionsInterface textRecognizerOptions, String lang) {
        textRecognizer = TextRecognition.getClient(textRecognizerOptions);
        this.lang = lang;
    }

    @Override
    public void setOcrResult(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        // Rotation 0 means the bitmap is taken as already upright.
        textRecognizer.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(text -> {
                    if (ocrResult != null) ocrResult.result(text.getText());
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Text recognition (" + lang + ") failed", e);
                    // An empty string, not an exception, signals failure to the receiver.
                    if (ocrResult != null) ocrResult.result("");
                });
    }

    @Override
    public void stop() {
        textRecognizer.close();
    }
}
