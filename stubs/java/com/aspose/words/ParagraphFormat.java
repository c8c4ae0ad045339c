package com.aspose.words;

/** Stand-in for Aspose.Words' ParagraphFormat (see Document): how DocumentBuilder's paragraphs are set. */
public class ParagraphFormat {

    /** In points. */
    double firstLineIndent;
    boolean keepTogether;

    public void setFirstLineIndent(double firstLineIndent) {
        this.firstLineIndent = firstLineIndent;
    }

    public void setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
    }
}
