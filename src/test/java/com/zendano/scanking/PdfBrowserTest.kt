/*
 * Drives the PDF list screen and the scan screen through Robolectric with an empty Compose rule.
 * PDFs are built with PDFBox and given set modification times. The tests check date grouping,
 * ordering and thumbnails; opening, sharing and saving through the app's content provider;
 * deletion only after confirmation; and pick mode. In pick mode the screen finishes with a content
 * URI, including a PDF newly made from the page images. start and menu share the scenario and
 * activity fields, and the @After hook closes the screen and shuts CameraX down.
 */
package com.zendano.scanking

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zendano.scanking.sqlite.DatabaseHelper
import com.zendano.scanking.ui.ActivityJobTest
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The PDF tab (ScanActivitypdf -> pdfView() -> Rootpdf -> PdfBrowser) and pick mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class PdfBrowserTest : ActivityJobTest() {
    /**
     * An empty rule is used because ActivityScenario, not the rule, launches the activities.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The scenario is nullable so shutdown still works when a test fails before start.
     */
    private var scenario: ActivityScenario<out Activity>? = null
    private lateinit var activity: Activity

    /** A one-page PDF, black all over, made at [day] [hour]:[minute]. */
    private fun pdf(name: String, day: LocalDate, hour: Int = 12, minute: Int = 0) = File(getPdfFolder(app), name).apply {
        // The rectangle is 1000 by 1000 points, larger than PDPage's default page, so the whole
        // page fills black.
        PDDocument().use { document ->
            val page = PDPage().also(document::addPage)
            PDPageContentStream(document, page).use { it.addRect(0f, 0f, 1000f, 1000f); it.fill() }
            document.save(this)
        }
        // The modification time drives the day header and the clock text. For example, today at
        // 0:05 shows "00:05" under "Today". The local zone is used so the day boundaries match
        // LocalDate.now().
        setLastModified(day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    private fun start(screen: Class<out Activity>, action: String? = null) {
        // Granting the camera permission up front keeps the scan screen from showing its
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With ACTION_GET_CONTENT the screen runs in pick mode; with no action it runs as a plain
        // browser.
        val intent = Intent(app, screen).setAction(action).setType("application/pdf")
        scenario = ActivityScenario.launch<Activity>(intent).onActivity { activity = it }
        rule.waitForIdle()
    }

    /** The menu of the only PDF, then its item [index]: 0 delete, 1 share, 2 save. */
    private fun menu(index: Int) {
        Snapshot.sendApplyNotifications() // what the result callbacks wrote
        // The row's menu button is the only clickable node that is neither the "PDFs" tab nor text
        // containing ".pdf".
        rule.onNode(hasClickAction() and !hasContentDescription("PDFs") and !hasText(".pdf", substring = true)).performClick()
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isPopup()))[index].performClick()
        rule.waitForIdle()
    }

    /**
     * Only scheme and authority are compared, so the file name in the URI path doesn't affect the
     * check.
     */
    private fun contentUri(intent: Intent) = (intent.data ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!
        .run { "$scheme://$authority" }

    @After
    fun shutdown() = closeScreen(scenario)

    @Test
    fun pdfTabListsNewestFirstUnderDayHeadersWithThumbnailAndTime() {
        val today = LocalDate.now()
        // A date well before yesterday gets an ISO date header instead of "Today" or "Yesterday".
        pdf("old.pdf", LocalDate.of(2020, 1, 2))
        // Even at 00:05, today's file is newer than yesterday's at noon, so it is listed first.
        pdf("new.pdf", today, 0, 5)
        pdf("mid.pdf", today.minusDays(1))
        start(ScanActivitypdf::class.java)
        // top to bottom as shown (a sticky header comes last in the tree)
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        // Nodes are sorted by their top edge, so the list reads in on-screen order whatever the
        // tree order is.
        assertEquals(listOf("Today", "new.pdf", "00:05", "Yesterday", "mid.pdf", "12:00", "2020-01-02", "old.pdf", "12:00"), texts)
        // the thumbnails: the black first page (under the test rule not every late state write is recomposed, so one suffices)
        rule.waitFor {
            // Sampling every fourth pixel each way covers 1/16 of the screen, so more than 700
            // black samples means roughly 11200 black pixels from a thumbnail.
            val decor = activity.window.decorView
            val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
            (0 until screen.width step 4).sumOf { x -> (0 until screen.height step 4).count { y -> screen.getPixel(x, y) == Color.BLACK } } > 700
        }
    }

    @Test
    fun aPdfOpensSharesSavesAndIsDeletedOnlyOnYes() {
        val file = pdf("scan.pdf", LocalDate.now())
        start(ScanActivitypdf::class.java)
        // Opening goes out as ACTION_VIEW with the PDF type through the app's provider authority,
        // not a file URI.
        rule.onNodeWithText("scan.pdf").performClick()
        started().run {
            assertEquals(Intent.ACTION_VIEW to "application/pdf", action to type)
            assertEquals("content://com.zendano.scanking.provider", contentUri(this))
        }
        menu(1)
        started().run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            assertEquals("content://com.zendano.scanking.provider", contentUri(getParcelableExtra(Intent.EXTRA_INTENT)!!))
        }
        menu(2)
        // Saving asks for ACTION_CREATE_DOCUMENT. The test answers with a file URI in the cache
        // and then compares the copy's bytes with the original.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "scan.pdf", request.action to request.getStringExtra(Intent.EXTRA_TITLE))
        val copy = File(app.cacheDir, "copy.pdf")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        toast("Saved")
        assertArrayEquals(file.readBytes(), copy.readBytes())
        menu(0)
        rule.onNodeWithText("Warning").assertExists()
        // Answering "No" must leave the file; only "Yes" removes it.
        rule.onNodeWithText("No").performClick()
        assertTrue(file.exists())
        menu(0)
        rule.onNodeWithText("Yes").performClick()
        assertFalse(file.exists())
        // The list updates after the deletion, not at once, so the test polls for the empty-state
        // text.
        rule.waitFor { rule.onAllNodesWithText("No PDF documents").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPickRequestGetsTheTappedPdf() {
        pdf("scan.pdf", LocalDate.now())
        start(ScanActivitypdf::class.java, Intent.ACTION_GET_CONTENT)
        rule.onNodeWithText("scan.pdf").performClick()
        // In pick mode a tap finishes the screen with RESULT_OK and a provider URI.
        waitUntil { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("content://com.zendano.scanking.provider", contentUri(result))
    }

    @Test
    fun inPickModeSavePdfHandsTheNewPdfBackToTheAskingApp() {
        // Two 60×80 red JPEGs are written into both the image and unwrapped folders as the pages
        // to save.
        val page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.RED) }
        for (folder in listOf(getImageFolder(app), getUnwrappedImageFolder(app))) for (name in listOf("1.jpg", "2.jpg"))
            File(folder, name).saveJPEG(page)
        val history = DatabaseHelper(app, "scanking.db", null, 1).readableDatabase // made before the save writes to it
        start(ScanActivity::class.java, Intent.ACTION_GET_CONTENT)
        rule.onNodeWithText("2").performClick()
        rule.onNodeWithText("Save PDF").performClick()
        waitUntil { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK to "content://com.zendano.scanking.provider", shadowOf(activity).resultCode to contentUri(result))
        // One page per image, so the two saved pages give two PDF pages.
        app.contentResolver.openInputStream(result.data!!)!!.use { Loader.loadPDF(it.readBytes()).use { pdf -> assertEquals(2, pdf.numberOfPages) } }
        // A successful save leaves both page folders empty.
        assertTrue(getImageFolder(app).list()!!.isEmpty() && getUnwrappedImageFolder(app).list()!!.isEmpty())
        // The history row may be written after the screen finishes, so it is polled until a path
        // ending in .pdf appears.
        waitUntil { history.rawQuery("select path from history", null).use { it.moveToFirst() && it.getString(0).endsWith(".pdf") } }
    }
}
