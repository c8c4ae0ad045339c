package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's TextRecognition (see TextRecognizer). */
public class TextRecognition {

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options.getTesseractLanguages());
    }
}
