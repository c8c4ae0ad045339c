/*
 * Robolectric tests for the home screen's saved-file list, backed by the app's SQLite history
 * table and by files under SplashActivity.scankingpath. The tests seed history rows with row().
 * Most of them then build SplashActivity, tap or long-press an entry with open(), and build
 * whichever activity the returned intent names, so that intent's extras are what carry the file to
 * the next screen. Text entries open TextResultActivity. A .doc entry opens WordTextResultActivity
 * on a tap and the PDF-rendering WordResultActivity on a long press. A .pdf entry leaves the app
 * through an ACTION_VIEW intent. Deletion is checked through the dialog, the toast, the file on
 * disk and the history rows.
 */
package com.zendano.scanking.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import com.aspose.words.Document
import com.aspose.words.DocumentBuilder
import com.github.barteksc.pdfviewer.PDFView
import com.zendano.scanking.FileUtils
import com.zendano.scanking.R
import com.zendano.scanking.ScanActivity
import com.zendano.scanking.ScanActivitypdf
import com.zendano.scanking.sqlite.DatabaseHelper
import com.zendano.scanking.widget.LoadingDialog
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The home's saved files and the screens they open: text, Word text and Word as PDF. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // MsOcrEngineTest's sandbox: libmsocr loads once per JVM
class SavedFilesTest : ActivityJobTest() {
    /**
     * A getter, so each use of db builds a new DatabaseHelper on "scanking.db" (version 1) and
     * asks it for a writable database.
     */
    private val db get() = DatabaseHelper(app, "scanking.db", null, 1).writableDatabase

    /**
     * Names from history with the highest id first, which is the newest insert first. The sequence
     * ends when moveToNext() returns false, and use{} closes the cursor.
     */
    private fun rows() = db.rawQuery("select name from history order by id desc", null).use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }

    /**
     * Inserts a history row for name, with its path under scankingpath and the type code (the
     * tests pass 1 for .txt, 2 for .doc and 3 for .pdf), and returns the File. Nothing is written
     * to disk, so callers create the file themselves when they need one.
     */
    private fun row(name: String, type: Int) = File(SplashActivity.scankingpath, name).also {
        db.insert("history", null, ContentValues().apply { put("name", name); put("path", it.path); put("file", type) })
    }

    /** The home's list as shown, and a tap (or long press) on one of its rows: the screen it opens. */
    private fun ListView.names() = (0 until adapter.count).map { adapter.getView(it, null, this).let { v -> (v as TextView).text.toString() } }
    /**
     * A long press calls the list's long-click listener directly, and the !! fails if none is set.
     * A short tap goes through performItemClick with no row view. The result is whatever started()
     * reports after the tap.
     */
    private fun ListView.open(position: Int, long: Boolean = false): Intent {
        if (long) onItemLongClickListener!!.onItemLongClick(this, null, position, 0) else performItemClick(null, position, 0)
        return started()
    }

    /**
     * The id is the screen's delete control. The positive button of the newest AlertDialog
     * confirms, and the screen must show the success toast and be finishing.
     */
    private fun Activity.confirmDelete(id: Int) {
        click(id)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("删除成功！")
        assertTrue(isFinishing)
    }

    @Test
    fun savedTextIsListedNewestFirstThenOpenedEditedCopiedSharedAndDeleted() {
        // Inserted first, so the note saved next gets a higher id and is listed above it.
        row("old.txt", 1)
        val ocr = Robolectric.buildActivity(OcrResultActivity::class.java,
            Intent(app, OcrResultActivity::class.java).putExtra("result", "Hello world")).setup().get()
        ocr.view<TextView>(R.id.name_edit).text = "my notes.txt" // a space, and the extension typed in
        ocr.click(R.id.save_img)
        ocr.click(R.id.ok_save)
        toast("保存成功！")
        // The saved name is read back from the field after saving, so the test accepts whatever
        // the save did to the typed space and extension.
        val name = ocr.text(R.id.name_edit) + ".txt"
        val file = File(SplashActivity.scankingpath, name)

        val home = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val list = home.get().view<ListView>(R.id.file_list)
        assertEquals(listOf(name, "old.txt"), list.names())
        val opened = list.open(0)
        assertEquals(TextResultActivity::class.java.name, opened.component!!.className)
        val screen = Robolectric.buildActivity(TextResultActivity::class.java, opened).setup().get()
        // waitFor keeps asking until the text is non-empty, because the file's content appears
        // some time after setup. The shown text ends in "\n".
        assertEquals("Hello world\n", waitFor { screen.text(R.id.ocrResult).ifEmpty { null } })

        screen.click(R.id.copy_img)
        assertEquals("Hello world\n", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        screen.click(R.id.share_img)
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream holds the file as stored, with a CRLF line end, while the screen shows
        // a bare "\n".
        assertEquals("Hello world\r\n", app.contentResolver.openInputStream(uri)!!.reader().readText())

        screen.view<TextView>(R.id.ocrResult).text = "Hello there"
        screen.click(R.id.save_img)
        screen.click(R.id.ok_save)
        toast("保存成功！")
        // Saving the edit overwrites the same file, and rows() shows that no second history entry
        // was added for it.
        assertEquals("Hello there\r\n", file.readText())
        assertEquals(listOf(name, "old.txt"), rows())

        screen.confirmDelete(R.id.cancel_img)
        assertFalse(file.exists())
        // Pausing and resuming home is what makes the list re-read history without the deleted
        // entry.
        home.pause().resume()
        assertEquals(listOf("old.txt"), list.names())
    }

    @Test
    fun wordFileOpensAsTextAndAsPdfThenIsDeleted() {
        val doc = row("note.doc", 2)
        doc.parentFile!!.mkdirs()
        // Aspose writes a real Word file at the row's path, so WordResultActivity has something to
        // convert.
        Document().also { DocumentBuilder(it).write("Hello Word") }.save(doc.path)
        FileUtils.writeTxtToFile("Hello Word", SplashActivity.scankingpath + "/", "note.txt") // its text twin
        val list = Robolectric.buildActivity(SplashActivity::class.java).setup().get().view<ListView>(R.id.file_list)

        val text = list.open(0)
        assertEquals(WordTextResultActivity::class.java.name, text.component!!.className)
        // The twin screen is kept open across the deletion below, and its save is checked at the
        // end.
        val twin = Robolectric.buildActivity(WordTextResultActivity::class.java, text).setup().get()
        assertEquals("Hello Word\n", waitFor { twin.text(R.id.ocrResult).ifEmpty { null } })

        val preview = list.open(0, long = true)
        assertEquals(WordResultActivity::class.java.name, preview.component!!.className)
        val screen = Robolectric.buildActivity(WordResultActivity::class.java, preview).setup().get()
        val pdfView = screen.view<PDFView>(R.id.pdfView)
        // A page count of 1 means the converted PDF loaded. The conversion leaves note.pdf beside
        // note.doc.
        assertEquals(1, waitFor { pdfView.pageCount.takeIf { it > 0 } })
        assertTrue(File(SplashActivity.scankingpath, "note.pdf").exists())

        screen.confirmDelete(R.id.delete_img)
        assertFalse(doc.exists())
        // Deleting from the PDF screen removes the .doc file and its only history row.
        assertEquals(listOf<String>(), rows())

        twin.view<TextView>(R.id.name_edit).text = "note" // its text saved over the twin, not added to it
        twin.click(R.id.save_img)
        twin.click(R.id.ok_save)
        toast("保存成功！")
        // The saved text is the shown "Hello Word\n" plus a CRLF, and it replaces the twin's
        // earlier content rather than being added after it.
        assertEquals("Hello Word\n\r\n", File(SplashActivity.scankingpath, "note.txt").readText())
    }

    @Test
    fun wordFileWithAnUpperCaseExtensionIsKeptBesideItsPdf() {
        val doc = row("SCAN.DOC", 2)
        doc.parentFile!!.mkdirs()
        Document().also { DocumentBuilder(it).write("Hello Word") }.save(doc.path)
        // The bytes are read before conversion, so the assertion below shows the PDF went to a
        // separate SCAN.pdf and the .DOC file was left unchanged.
        val bytes = doc.readBytes()
        val list = Robolectric.buildActivity(SplashActivity::class.java).setup().get().view<ListView>(R.id.file_list)
        val screen = Robolectric.buildActivity(WordResultActivity::class.java, list.open(0, long = true)).setup().get()
        assertEquals(1, waitFor { screen.view<PDFView>(R.id.pdfView).pageCount.takeIf { it > 0 } })
        assertTrue(File(SplashActivity.scankingpath, "SCAN.pdf").exists())
        assertArrayEquals(bytes, doc.readBytes())
    }

    @Test
    fun homeOpensTheScannerScreensAndAPdfRowItsViewer() {
        row("scan.pdf", 3)
        val home = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        home.click(R.id.saomiao)
        assertEquals(ScanActivity::class.java.name, started().component!!.className)
        home.click(R.id.pdf)
        assertEquals(ScanActivitypdf::class.java.name, started().component!!.className)
        home.view<ListView>(R.id.file_list).open(0).run {
            // A .pdf row hands the file to another app, with a content URI from the app's
            // FileProvider authority.
            assertEquals(Intent.ACTION_VIEW to "application/pdf", action to type)
            assertEquals("com.zendano.scanking.provider", data!!.authority)
        }
    }

    @Test
    fun entryWhoseFileIsGoneOpensWithAnEmptyTextOrSaysThePdfFailed() {
        // Failures on background threads do not reach JUnit, so the default uncaught-exception
        // handler is swapped for one that collects them. The finally block restores the previous
        // handler.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val gone = row("gone.doc", 2)
            val screen = Robolectric.buildActivity(WordTextResultActivity::class.java,
                Intent(app, WordTextResultActivity::class.java).putExtra("name", gone.name).putExtra("path", gone.path)).setup().get()
            // The sleep gives the load thread time to fail, and idle() then runs anything it
            // posted to the main looper.
            Thread.sleep(500)
            idle()
            assertEquals(listOf<Throwable>(), crashes)
            assertEquals("", screen.text(R.id.ocrResult))

            val pdf = Robolectric.buildActivity(WordResultActivity::class.java,
                Intent(app, WordResultActivity::class.java).putExtra("name", gone.name).putExtra("path", gone.path)).setup().get()
            toast("加载失败！")
            // The failure toast shows and the loading dialog is no longer up.
            assertFalse(LoadingDialog.getInstance(pdf).isShowing)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
