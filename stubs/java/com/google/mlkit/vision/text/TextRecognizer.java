package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode;
import net.sourceforge.tess4j.TessAPI1;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Stand-in for ML Kit's on-device text recogniser, whose models run only on Android devices (and
 * whose Chinese, Japanese, Korean and Devanagari ones are not served): recognises with Debian's
 * Tesseract through tess4j, in the options' languages, off the main thread; the Task (served
 * play-services-tasks) reports on the main thread as ML Kit's does.
 */
public class TextRecognizer implements Closeable {

    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    /** Tesseract's own layout analysis misses short CJK lines: the best of these modes wins. */
    private static final int[] MODES = {TessPageSegMode.PSM_AUTO, TessPageSegMode.PSM_SINGLE_BLOCK, TessPageSegMode.PSM_SINGLE_LINE};

    private final String languages;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> new Text(recognize(image.getBitmapInternal())));
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    private String recognize(Bitmap bitmap) throws MlKitException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(argb.length * 3);
        for (int p : argb) rgb.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
        rgb.flip();
        TessBaseAPI api = TessAPI1.TessBaseAPICreate();
        try {
            if (TessAPI1.TessBaseAPIInit3(api, TESSDATA, languages) != 0) {
                throw new MlKitException("Tesseract has no data for " + languages);
            }
            String best = "";
            int bestConfidence = -1;
            for (int mode : MODES) {
                TessAPI1.TessBaseAPISetPageSegMode(api, mode);
                TessAPI1.TessBaseAPISetImage(api, rgb, width, height, 3, 3 * width);
                Pointer text = TessAPI1.TessBaseAPIGetUTF8Text(api);
                int confidence = TessAPI1.TessBaseAPIMeanTextConf(api);
                if (text != null && confidence > bestConfidence) {
                    best = text.getString(0, "UTF-8");
                    bestConfidence = confidence;
                }
                if (text != null) TessAPI1.TessDeleteText(text);
            }
            return best.lines().map(String::strip).filter(line -> !line.isEmpty()).collect(Collectors.joining("\n"));
        } finally {
            TessAPI1.TessBaseAPIEnd(api);
            TessAPI1.TessBaseAPIDelete(api);
        }
    }
}
