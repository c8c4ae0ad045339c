package com.aspose.words;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Stand-in for Aspose.Words' Document (the library is not served): a Word document held by
 * Apache POI. save writes it as a Word file, or for a ".pdf" name lays its paragraphs out on A4
 * pages with PDFBox in Debian's WenQuanYi Zen Hei font (Latin, Cyrillic, Greek and CJK text).
 */
public class Document {

    private static final String PDF_FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
    private static final float MARGIN = 72;

    final XWPFDocument word;

    public Document() {
        word = new XWPFDocument();
    }

    /** Reads a Word file as save writes it. */
    public Document(InputStream stream) throws IOException {
        word = new XWPFDocument(stream);
    }

    public void save(String fileName) throws IOException {
        // Any other name gets a Word body written as .docx; Aspose picks the format from the
        // extension.
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            savePdf(fileName);
        } else {
            try (OutputStream out = new FileOutputStream(fileName)) {
                word.write(out);
            }
        }
    }

    /**
     * Keeps only paragraph text, first-run size and first-line indent; bold, font names and
     * keep-together are lost, unlike Aspose's PDF.
     */
    private void savePdf(String fileName) throws IOException {
        try (PDDocument pdf = new PDDocument(); TrueTypeCollection fonts = new TrueTypeCollection(new File(PDF_FONT))) {
            PDFont font = PDType0Font.load(pdf, fonts.getFontByName("WenQuanYiZenHei"), true);
            PDRectangle a4 = PDRectangle.A4;
            float width = a4.getWidth() - 2 * MARGIN;
            PDPageContentStream out = null;
            float y = 0;
            for (XWPFParagraph paragraph : word.getParagraphs()) {
                Double runSize = paragraph.getRuns().isEmpty() ? null : paragraph.getRuns().get(0).getFontSizeAsDouble();
                float size = runSize == null ? 12 : runSize.floatValue();
                float indent = Math.max(0, paragraph.getIndentationFirstLine()) / 20f;
                String rest = paragraph.getText();
                do {
                    if (out == null || y - size * 1.5f < MARGIN) {
                        if (out != null) out.close();
                        PDPage page = new PDPage(a4);
                        pdf.addPage(page);
                        out = new PDPageContentStream(pdf, page);
                        y = a4.getHeight() - MARGIN;
                    }
                    int end = fit(font, size, rest, width - indent);
                    y -= size * 1.5f;
                    out.beginText();
                    out.setFont(font, size);
                    out.newLineAtOffset(MARGIN + indent, y);
                    out.showText(rest.substring(0, end));
                    out.endText();
                    rest = rest.substring(end).stripLeading();
                    indent = 0;
                } while (!rest.isEmpty());
            }
            if (out == null) pdf.addPage(new PDPage(a4));
            else out.close();
            pdf.save(fileName);
        }
    }

    /** How much of the text fits the width: up to the last space that fits, or else as many characters. */
    private static int fit(PDFont font, float size, String text, float width) throws IOException {
        int end = 0, afterSpace = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            if (end > 0 && font.getStringWidth(text.substring(0, next)) / 1000 * size > width) {
                return afterSpace > 0 ? afterSpace : end;
            }
            if (Character.isWhitespace(text.charAt(end))) afterSpace = next;
            end = next;
        }
        return end;
    }
}
