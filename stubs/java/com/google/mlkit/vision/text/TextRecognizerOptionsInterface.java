package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's recogniser options (see TextRecognizer): each script names its Tesseract languages. */
public interface TextRecognizerOptionsInterface {

    /** Tesseract's language codes for this script, joined by '+'. */
    String getTesseractLanguages();
}
