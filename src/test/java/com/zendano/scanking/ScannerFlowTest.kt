/*
 * Runs ScanActivity end to end. Pages are written into the image and unwrapped folders under
 * matching names, the activity is launched, and the checks go through the Compose tree, the
 * folders, shared preferences, the history table and the written PDF. Each test reaches the screen
 * through start, either directly or through openBrowserOn, and closeScreen ends it after the test.
 */
package com.zendano.scanking

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zendano.scanking.sqlite.DatabaseHelper
import com.zendano.scanking.ui.ActivityJobTest
import com.zendano.scanking.ui.UserActivity
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scanner as a user meets it: ScanActivity -> Import() -> Root, its camera, corners, browser and PDF. */
@RunWith(RobolectricTestRunner::class)
class ScannerFlowTest : ActivityJobTest() {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Set by the onActivity callback in start; used only to read the next activity that the screen
     * starts.
     */
    private lateinit var activity: ScanActivity
    private var scenario: ActivityScenario<ScanActivity>? = null
    /**
     * These are getters, so each access asks for the folder again from the application of the
     * current test.
     */
    private val images get() = getImageFolder(app)
    private val unwrapped get() = getUnwrappedImageFolder(app)
    private val effects get() = getEffectImageFolder(app)


    /**
     * Sorted so that lists from two folders can be compared for equality; the !! fails the test if
     * the folder cannot be listed.
     */
    private fun names(folder: File) = folder.list()!!.sorted()

    private fun start(grant: Boolean = true) {
        // The permission is granted before launch, so the activity already finds it on its first
        // check.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scenario = ActivityScenario.launch(ScanActivity::class.java).onActivity { activity = it }
    }

    /** Pages saved as Root saves them (red, with a black bar), then the browser through the thumbnail. */
    private fun openBrowserOn(vararg names: String, unreadable: String? = null) {
        // A 60x80 red picture with a black bar in columns 28 to 32; the effect test samples column
        // 10, which is clear of the bar.
        val picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            Canvas(this).drawRect(28f, 0f, 32f, 80f, Paint().apply { color = Color.BLACK })
        }
        // The same picture goes into both folders under each name, matching the pairs that a
        // capture leaves behind.
        for (name in names) for (folder in listOf(images, unwrapped)) File(folder, "$name.jpg").saveJPEG(picture)
        // This runs after the loop, so a name also given in names keeps its readable image but has
        // its unwrapped copy replaced by text.
        unreadable?.let { File(unwrapped, "$it.jpg").writeText("no picture") }
        start()
        // The thumbnail shows the page count. For example, names "1" and "2" give a thumbnail "2"
        // and a browser counter "2/2".
        rule.onNodeWithText("${names.size}").performClick()
        rule.onNodeWithText("${names.size}/${names.size}").assertExists()
    }

    @After
    fun shutdown() = closeScreen(scenario)

    @Test
    fun captureAndCornersSaveAPairThatTheBrowserShows() {
        // the camera's picture: a white page on a dark table, EXIF "turn 90"
        val photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(40, 40, 40))
            Canvas(this).drawRect(150f, 100f, 650f, 500f, Paint().apply { color = Color.WHITE })
        }
        FakeCamera.install(File(app.cacheDir, "camera.jpg").apply { saveJPEG(photo, 95, 90) })
        start()
        // The provider future is awaited so that the capture click reaches a camera that is ready.
        rule.waitFor { ProcessCameraProvider.getInstance(app).isDone }
        // The capture button is found by exclusion: it is the clickable node that is neither the
        // flash, nor Scan, nor PDF.
        rule.onNode(hasClickAction() and !hasContentDescription("flash") and !hasText("Scan") and !hasText("PDF"))
            .performClick()
        // Once no node reads "Scan", the camera screen has gone and the corners screen is showing.
        rule.waitFor { rule.onAllNodesWithText("Scan").fetchSemanticsNodes().isEmpty() } // corners screen
        rule.onAllNodes(hasClickAction()).onLast().performClick() // confirm the found corners
        // The wait ends when a single unwrapped page exists and the image folder holds the same
        // name.
        rule.waitFor { names(unwrapped).size == 1 && names(images) == names(unwrapped) }
        val (page, rotation) = File(unwrapped, names(unwrapped)[0]).toBitmap(2000)!!
        assertEquals(90, rotation)
        // The white rectangle is 500x400 (150..650 by 100..500). The saved page keeps those
        // unturned sides, with room for corner error, and its 90 turn is kept only in EXIF.
        assertTrue(page.width in 490..515 && page.height in 390..415)
        rule.onNodeWithText("1").performClick()
        rule.onNodeWithText("1/1").assertExists()
    }

    @Test
    fun effectModesMakeTheirFilesAndTheActiveModeDoesNothing() {
        openBrowserOn("1", "2")
        val effect = File(effects, "2.jpg")
        // blue while the effect image is missing (a mode change deletes it, even while it is read);
        // read through a stream, as Robolectric's decodeFile leaves an empty file where none was
        val pixel = { runCatching { effect.inputStream().use(BitmapFactory::decodeStream) }.getOrNull()?.getPixel(10, 40) ?: Color.BLUE }
        // black and white (the default mode): red turns mid grey
        rule.waitFor { Color.red(pixel()) in 50..110 && Color.green(pixel()) in 50..110 }
        rule.onNodeWithContentDescription("effect").performClick()
        rule.onNode(hasText("Document") and hasClickAction()).performClick()
        rule.waitFor { Color.red(pixel()) > 200 && Color.green(pixel()) > 200 } // document: plain paper white
        // Choosing Document stores 3 under effect_mode in the "scanner" preferences.
        assertEquals(3, app.getSharedPreferences("scanner", 0).getInt("effect_mode", -1))
        // The timestamp marks the file: if choosing the mode that is already active rewrote the
        // file, this time would change.
        effect.setLastModified(1000)
        rule.onNodeWithContentDescription("effect").performClick()
        rule.onNode(hasText("Document") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertEquals(1000, effect.lastModified())
        // rotate: the page turns a quarter and its effect image is made again
        rule.onNodeWithContentDescription("rotate").performClick()
        // Rotating must remake the effect file (a new timestamp) with a 90 turn, and it must also
        // record the turn on the unwrapped file.
        rule.waitFor { effect.exists() && effect.lastModified() != 1000L && bitmapRotation(effect) == 90 }
        assertEquals(90, bitmapRotation(File(unwrapped, "2.jpg")))
        // a tap on the page opens its effect picture in a viewer
        rule.onNode(hasClickAction() and SemanticsMatcher("the page") { node ->
            listOf(SemanticsProperties.ContentDescription, SemanticsProperties.Text, SemanticsProperties.Role).none { it in node.config }
        }).performClick()
        started().run { assertEquals(Intent.ACTION_VIEW to "image/jpeg", action to type) }
    }

    @Test
    fun pagesAreDeletedOneByOneAndAllAfterTheDialog() {
        openBrowserOn("1", "2", "3")
        // Closing the shown page removes "3" from both folders, so the browser opened on the last
        // page.
        rule.onNodeWithContentDescription("close").performClick()
        rule.waitFor { names(unwrapped) == listOf("1.jpg", "2.jpg") && names(images) == names(unwrapped) }
        // The counter changes only after the folder change is noticed, so this is waited for on
        // its own.
        rule.waitFor { rule.onAllNodesWithText("2/2").fetchSemanticsNodes().isNotEmpty() } // the folder observer's news
        rule.onNodeWithContentDescription("delete all").performClick()
        // Answering No must close the dialog and leave both remaining pages in place.
        rule.onNodeWithText("No").performClick()
        rule.onNodeWithText("Delete all images?").assertDoesNotExist()
        assertEquals(2, names(unwrapped).size)
        rule.onNodeWithContentDescription("delete all").performClick()
        rule.onNodeWithText("Yes").performClick()
        // Yes empties all three folders, effects included, and the screen goes back to the
        // camera's Scan button.
        rule.waitFor { names(images).isEmpty() && names(unwrapped).isEmpty() && names(effects).isEmpty() }
        rule.onNodeWithText("Scan").assertExists()
    }

    @Test
    fun aPageThatCannotBeReadStaysOnScreenWhileItsEffectIsTriedAgain() {
        openBrowserOn("1", unreadable = "1") // as a page whose picture is closed while its effect is made
        // Real time passes here so that the background attempt on the unreadable file can fail
        // before the screen is checked.
        Thread.sleep(500) // the first try has failed
        rule.waitForIdle()
        rule.onNodeWithText("1/1").assertExists()
    }

    @Test
    fun savePdfWritesOnePagePerImageClearsThePagesAndRecordsIt() {
        openBrowserOn("1", "2")
        rule.onNodeWithText("Save PDF").performClick()
        // The lambda opens the database on each call and returns the first history row, or null
        // while none is written yet.
        val row = { DatabaseHelper(app, "scanking.db", null, 1).use { db ->
            db.readableDatabase.rawQuery("select name, path, file from history", null).use {
                if (it.moveToFirst()) listOf(it.getString(0), it.getString(1), it.getString(2)) else null } } }
        rule.waitFor { row() != null }
        // single() fails unless exactly one PDF was written.
        val pdf = File(getPdfFolder(app), names(getPdfFolder(app)).single())
        // The row's name and path match the PDF file; the third column is expected to hold "3".
        assertEquals(listOf(pdf.name, pdf.path, "3"), row())
        Loader.loadPDF(pdf).use { assertEquals(2, it.numberOfPages) }
        assertTrue(names(images).isEmpty() && names(unwrapped).isEmpty() && names(effects).isEmpty())
        rule.onNodeWithText("Scan").assertExists()
        // A successful save raises scanTimes from 0 to 1.
        assertEquals(1, app.getSharedPreferences("scankingInfo", 0).getInt("scanTimes", 0))
    }

    @Test
    fun savePdfTakesAPageAddedWhileTheBrowserIsOpen() {
        openBrowserOn("1", "2")
        // Page 3 is copied into both folders while the browser is open, so the counter becomes
        // "2/3" and the save must include it.
        for (folder in listOf(images, unwrapped)) File(folder, "1.jpg").copyTo(File(folder, "3.jpg"))
        rule.waitFor { rule.onAllNodesWithText("2/3").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save PDF").performClick()
        rule.waitFor { names(unwrapped).isEmpty() }
        // Three pages in the PDF show that the save reads the folder contents at save time.
        Loader.loadPDF(File(getPdfFolder(app), names(getPdfFolder(app)).single())).use { assertEquals(3, it.numberOfPages) }
    }

    @Test
    fun pastTheTrialNoPdfIsMadeAndTheUserScreenOpens() {
        // commit() writes synchronously, so the count of 4, which is past the allowance, is stored
        // before the screen reads it.
        app.getSharedPreferences("scankingInfo", 0).edit().putInt("scanTimes", 4).commit()
        openBrowserOn("1")
        rule.onNodeWithText("Save PDF").performClick()
        rule.waitForIdle()
        // Instead of a PDF, the user screen is started, and the pages stay in place.
        assertEquals(UserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(names(getPdfFolder(app)).isEmpty())
        assertEquals(listOf("1.jpg"), names(unwrapped))
    }

    @Test
    fun withoutCameraPermissionTheRequestButtonShows() {
        // Without the permission, the request prompt is shown in place of the camera and its Scan
        // button.
        start(grant = false)
        rule.onNodeWithText("未同意权限，点击请求").assertExists()
        rule.onNodeWithText("Scan").assertDoesNotExist()
    }
}
