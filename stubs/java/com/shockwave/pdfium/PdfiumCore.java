package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for pdfium-android's PdfiumCore, the renderer behind PDFView (its natives are built for
 * Android and do not load on the host): documents are opened, measured and drawn with PDFBox.
 * Only what PDFView calls for a file is here; page links are not read.
 */
public class PdfiumCore {

    private final int dpi;
    private final Map<PdfDocument, PDDocument> documents = new HashMap<>();

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public synchronized PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PdfDocument document = new PdfDocument();
        // A wrong password throws PDFBox's InvalidPasswordException, not pdfium's
        // PdfPasswordException; both are IOExceptions.
        documents.put(document, Loader.loadPDF(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), password));
        document.parcelFileDescriptor = fd;
        return document;
    }

    public synchronized int getPageCount(PdfDocument document) {
        return documents.get(document).getNumberOfPages();
    }

    public synchronized long openPage(PdfDocument document, int pageIndex) {
        document.mNativePagesPtr.put(pageIndex, (long) pageIndex);
        return pageIndex;
    }

    /** The page's size in pixels at the screen's density. */
    public synchronized Size getPageSize(PdfDocument document, int pageIndex) {
        float[] points = points(document, pageIndex);
        return new Size(Math.round(points[0] * dpi / 72), Math.round(points[1] * dpi / 72));
    }

    /** The page's width and height in points, turned as the page says. */
    private float[] points(PdfDocument document, int pageIndex) {
        PDPage page = documents.get(document).getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return turned ? new float[]{box.getHeight(), box.getWidth()} : new float[]{box.getWidth(), box.getHeight()};
    }

    /** Draws the page scaled to drawSizeX x drawSizeY with its corner at (startX, startY) of the bitmap, on white. */
    public synchronized void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex,
                                              int startX, int startY, int drawSizeX, int drawSizeY, boolean annotations) {
        // annotations is ignored: PDFBox draws annotations either way, unlike pdfium's flag.
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(java.awt.Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX, startY);
        float[] points = points(document, pageIndex);
        try {
            new PDFRenderer(documents.get(document)).renderPageToGraphics(pageIndex, graphics,
                    drawSizeX / points[0], drawSizeY / points[1]);
        } catch (IOException e) {
            Log.e("PdfiumCore", "page " + pageIndex + " not drawn", e);
        } finally {
            graphics.dispose();
        }
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument document, int pageIndex) {
        return new ArrayList<>();
    }

    public synchronized void closeDocument(PdfDocument document) {
        try {
            documents.remove(document).close();
            if (document.parcelFileDescriptor != null) document.parcelFileDescriptor.close();
        } catch (IOException e) {
            Log.e("PdfiumCore", "close", e);
        }
    }
}
