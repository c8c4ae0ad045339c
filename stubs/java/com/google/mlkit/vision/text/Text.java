package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's Text (see TextRecognizer): the recognised text, one line a line. */
public class Text {

    /**
     * Only the string: ML Kit's Text also gives blocks, lines and their boxes.
     */
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
