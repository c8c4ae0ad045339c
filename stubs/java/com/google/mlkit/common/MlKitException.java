package com.google.mlkit.common;

/** Stand-in for ML Kit's MlKitException (see vision.text.TextRecognizer): a recognition that failed. */
public class MlKitException extends Exception {

    public MlKitException(String message) {
        super(message);
    }
}
