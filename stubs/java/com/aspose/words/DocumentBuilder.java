package com.aspose.words;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/** Stand-in for Aspose.Words' DocumentBuilder (see Document). */
public class DocumentBuilder {

    private final Document document;
    private final Font font = new Font();
    private final ParagraphFormat paragraphFormat = new ParagraphFormat();

    public DocumentBuilder(Document document) {
        this.document = document;
    }

    public Font getFont() {
        return font;
    }

    public ParagraphFormat getParagraphFormat() {
        return paragraphFormat;
    }

    /** Adds the text at the end of the document, a paragraph a line, in the current font and format. */
    public void write(String text) {
        // Every call starts a new paragraph; Aspose's write continues the current one.
        for (String line : text.split("\r\n|\r|\n", -1)) {
            XWPFParagraph paragraph = document.word.createParagraph();
            paragraph.setIndentationFirstLine((int) Math.round(paragraphFormat.firstLineIndent * 20));
            if (paragraphFormat.keepTogether) paragraph.getCTPPr().addNewKeepLines();
            XWPFRun run = paragraph.createRun();
            run.setFontSize(font.size);
            run.setBold(font.bold);
            if (font.name != null) run.setFontFamily(font.name);
            run.setText(line);
        }
    }
}
