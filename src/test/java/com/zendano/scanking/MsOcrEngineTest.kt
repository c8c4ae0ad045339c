/*
 * Runs the OCR engine on a bitmap drawn in the test. First a raw resource is copied into an
 * external-storage folder and the engine is built on that folder's path. Two lines of Cyrillic
 * text are drawn on white, and the bitmap's raw ARGB bytes are passed in. The test then checks the
 * detected language, the grouping of words into lines, the order of the lines, and the engine's
 * state after the call.
 */
package com.zendano.scanking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import com.microsoft.msocr.MsOcrEngine
import com.microsoft.msocr.MsOcrLanguage
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Canvas really rasterise text, so the bitmap holds glyph pixels for
 * the engine to read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MsOcrEngineTest {
    /** Russian as the crop screens hand it over (language 19, ARGB_8888 bytes): words come back line by line. */
    @Test
    fun recognisesRussianWordsInLines() {
        // The resource must be on disk in this folder before the engine is built on its path at
        // 544.
        val folder = File(Environment.getExternalStorageDirectory(), "moye").apply { mkdirs() }
        RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.moye)
            .use { data -> File(folder, "msocrres.orp").outputStream().use { data.copyTo(it) } }
        val bitmap = Bitmap.createBitmap(520, 160, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 40f; isAntiAlias = true }
        // Baselines 65 and 130 at text size 40 leave a gap of about 25 pixels between the lines,
        // so the two lines can't merge.
        canvas.drawText("Привет мир", 20f, 65f, paint)
        canvas.drawText("Вторая строка", 20f, 130f, paint)
        // For ARGB_8888 the byte count is width × height × 4: 520 × 160 × 4 = 332800 bytes.
        val pixels = ByteBuffer.allocate(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it) }.array()

        val engine = MsOcrEngine(folder.path)
        val results = engine.recognizeImage(pixels, bitmap.width, bitmap.height, 19)

        assertEquals(MsOcrLanguage.MsOcrLanguageRussian, results.language)
        val lines = (0 until results.regionCount).map { results.getRegionWithIndex(it) }
            .flatMap { region -> (0 until region.lineCount).map { region.getLineWithIndex(it) } }
        val words = lines.map { line -> (0 until line.wordCount).map { line.getWordWithIndex(it).text } }
        assertEquals(listOf(listOf("Привет", "мир"), listOf("Вторая", "строка")), words)
        // The second line's top must sit at or below the first line's bottom edge, so lines come
        // back top to bottom.
        assertTrue(lines[1].boundingRectTop >= lines[0].boundingRectTop + lines[0].boundingRectHeight)
        assertEquals(2, engine.line.wordCount) // the engine's own view of its last recognition
        assertEquals("Привет", engine.string)
    }
}
