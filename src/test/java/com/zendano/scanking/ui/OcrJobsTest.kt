/*
 * Drives the launcher home, the OCR crop screens (camera and picture) and the result screens
 * through Robolectric activity controllers. A PNG of one text line is handed to a screen as a
 * camera or picker result; the scan button then starts a result screen whose "result" extra holds
 * the recognised text. Language choices and the scan count live in the "scankingInfo" preferences.
 * Saving is checked through the toast, the written .txt file and its history row.
 */
package com.zendano.scanking.ui

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.zendano.scanking.LoopbackServer
import com.zendano.scanking.R
import com.zendano.scanking.sqlite.DatabaseHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The home, the OCR screens (camera, picture) and the result screen, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // MsOcrEngineTest's sandbox: libmsocr loads once per JVM
class OcrJobsTest : ActivityJobTest() {
    /**
     * The store shared by the screens under test: languagePositon and scanTimes are read from it
     * and written to it here.
     */
    private val prefs get() = app.getSharedPreferences("scankingInfo", Context.MODE_PRIVATE)

    @Before
    fun device() {
        // the camera app
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        // Registers a camera app that accepts ACTION_IMAGE_CAPTURE with the default category, so
        // that the screens' capture intent resolves.
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** A photo of a line of text, as the camera or the gallery gives it. */
    private fun photo(line: String): ByteArray {
        // Black text at size 44 on a white 640x400 picture, compressed losslessly so that
        // recognition sees clean edges.
        val bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE) }
            .drawText(line, 160f, 210f, Paint().apply { textSize = 44f; isAntiAlias = true })
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The camera app (writes to EXTRA_OUTPUT) or the picker (hands back [picked]) answers the screen. */
    private fun ActivityController<out Activity>.answer(png: ByteArray, picked: Uri? = null) {
        // The request is the screen's most recently started intent. A camera request carries
        // EXTRA_OUTPUT, while a picker answer brings its own uri.
        val request = started()
        val uri = picked ?: request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The PNG bytes become the content behind that uri, which the screen then opens.
        shadowOf(get().contentResolver).registerInputStream(uri, png.inputStream())
        // Pausing before the result and resuming after it follows the order of a real return from
        // another activity.
        pause()
        // Only a picker result carries data; a camera result has none, because the picture is
        // already at EXTRA_OUTPUT.
        shadowOf(get()).receiveResult(request, Activity.RESULT_OK, picked?.let { Intent().setData(it) })
        resume()
        idle()
    }

    private fun Activity.scanResult(): String {
        click(R.id.scan)
        // Recognition answers later, so the next started activity is waited for rather than read
        // at once.
        val result = waitFor { started() }
        assertEquals(OcrResultActivity::class.java.name, result.component!!.className)
        return result.getStringExtra("result")!!
    }

    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text

    /** Saves through the screen's save panel, checks the file's history row and returns its text. */
    private fun Activity.saved(): String {
        // Clearing old toasts stops an earlier save's toast from satisfying the wait.
        ShadowToast.reset()
        click(R.id.save_img)
        click(R.id.ok_save)
        toast("保存成功！")
        // The file name is the text of the name field plus ".txt", placed under
        // SplashActivity.scankingpath.
        val name = text(R.id.name_edit) + ".txt"
        val file = File(SplashActivity.scankingpath, name)
        DatabaseHelper(app, "scanking.db", null, 1).readableDatabase
            .rawQuery("select path, file from history where name = ?", arrayOf(name)).use {
                assertTrue(it.moveToFirst())
                // The history row must hold that file's path and a file value of 1.
                assertEquals(file.path to 1, it.getString(0) to it.getInt(1))
            }
        return file.readText()
    }

    @Test
    fun homeIsTheLauncherAndOpensEachTool() {
        // The !! fails the test if the package has no launcher intent; the home screen is then
        // built from that intent.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Each home button must start its matching tool screen.
        for ((id, tool) in listOf(R.id.shizi to CropActivity::class, R.id.tupian to CropActivityPicture::class,
                R.id.my_text to UserActivity::class, R.id.fanyi to CropActivityTranslate::class)) {
            home.click(id)
            assertEquals(tool.java.name, started().component!!.className)
        }
    }

    @Test
    fun cameraPhotoIsCroppedRotatedAndReadInEnglish() {
        // A first screen stores spinner position 2; the second screen built after it must show 2,
        // so the choice outlives the screen.
        Robolectric.buildActivity(CropActivity::class.java).setup().get()
            .view<Spinner>(R.id.language_spinner).setSelection(2) // 英语
        idle()
        val controller = Robolectric.buildActivity(CropActivity::class.java).setup()
        val crop = controller.get()
        assertEquals(2, crop.view<Spinner>(R.id.language_spinner).selectedItemPosition)

        crop.click(R.id.camara_img)
        // Without the permission, the camera button first shows a dialog, and its positive button
        // leads to the system permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().action) // the system's question
        val asked = shadowOf(crop).lastRequestedPermission
        assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CAMERA)
        // Robolectric delivers no permission answer by itself, so the grant is reported to the
        // screen by hand.
        crop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.answer(photo("Hello world"))

        val shown = crop.view<ImageView>(com.edmodo.cropper.R.id.ImageView_image)
        fun size() = (shown.drawable as BitmapDrawable).bitmap.run { width to height }
        assertEquals(640 to 400, size())
        crop.click(R.id.xuanzhuan)
        // One turn swaps the sides from 640x400 to 400x640; three more make four quarter turns,
        // which brings the picture back upright before the scan.
        assertEquals(400 to 640, size())
        repeat(3) { crop.click(R.id.xuanzhuan) }

        val seekBars = listOf(R.id.aspectRatioXSeek, R.id.aspectRatioYSeek).map { crop.view<SeekBar>(it) }
        // The toggle enables both aspect seek bars, and a second tap disables them again.
        crop.click(R.id.fixedAspectRatioToggle)
        assertTrue(seekBars.all { it.isEnabled })
        crop.click(R.id.fixedAspectRatioToggle)
        assertFalse(seekBars.any { it.isEnabled })

        // The English result has no trailing newline, while the Russian one below ends in "\n".
        assertEquals("Hello world", crop.scanResult())
    }

    @Test
    fun russianGoesThroughMsOcrAndThePastTrialScanOpensTheUserScreen() {
        // Position 5 is stored before the screen is built, so the new screen starts with it.
        prefs.edit().putInt("languagePositon", 5).commit() // 俄语
        // With the permission already granted, the camera button goes straight to the camera app,
        // and answer takes that request.
        shadowOf(app).grantPermissions(CAMERA)
        val controller = Robolectric.buildActivity(CropActivity::class.java).setup()
        controller.get().click(R.id.camara_img)
        controller.answer(photo("Привет мир"))
        assertEquals("Привет мир\n", controller.get().scanResult())

        // One past freeTimes: the scan must open the user screen and leave the stored count
        // unchanged.
        val pastTrial = CheckOrderActivity.freeTimes + 1
        prefs.edit().putInt("scanTimes", pastTrial).commit()
        controller.get().click(R.id.scan)
        assertEquals(UserActivity::class.java.name, started().component!!.className)
        assertEquals(pastTrial, prefs.getInt("scanTimes", 0))
    }

    @Test
    fun pictureScreenOpensThePickerAndClosesWhenNoneIsPicked() {
        // The picture screen opens the picker during setup; a cancelled result makes it finish.
        val none = Robolectric.buildActivity(CropActivityPicture::class.java).setup()
        val picker = started()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        none.pause()
        shadowOf(none.get()).receiveResult(picker, Activity.RESULT_CANCELED, null)
        none.resume()
        assertTrue(none.get().isFinishing)

        prefs.edit().putInt("languagePositon", 2).commit()
        val picture = Robolectric.buildActivity(CropActivityPicture::class.java).setup()
        // A picked content uri keeps the screen open and goes on to recognition, just as a camera
        // photo does.
        picture.answer(photo("Hello world"), Uri.parse("content://media/external/images/media/7"))
        assertFalse(picture.get().isFinishing)
        assertEquals("Hello world", picture.get().scanResult())
    }

    @Test
    fun resultIsShownCopiedSavedWithAHistoryRowAndShared() {
        val text = "Hello world"
        val screen = Robolectric.buildActivity(OcrResultActivity::class.java,
            Intent(app, OcrResultActivity::class.java).putExtra("result", text)).setup().get()
        assertEquals(text, screen.text(R.id.ocrResult))
        screen.view<TextView>(R.id.ocrResult).text = "Hello there" // the user corrects it
        // Copy takes the field as edited, not the text that arrived in the extra.
        screen.click(R.id.copy_img)
        assertEquals("Hello there", clipboard())
        screen.view<TextView>(R.id.name_edit).text = "my notes"
        assertEquals("Hello there\r\n", screen.saved())
        screen.view<TextView>(R.id.ocrResult).text = text
        // The same name saved again holds only the new text, so the file is replaced rather than
        // appended to.
        assertEquals("$text\r\n", screen.saved()) // saved again: the new text alone

        screen.click(R.id.share_img)
        // Share starts a chooser whose EXTRA_INTENT sends the saved file as text/plain through the
        // app's provider authority.
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zendano.scanking.provider", uri.authority)
        // The shared stream reads back the last saved text, including its "\r\n" ending.
        assertEquals("$text\r\n", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun photoIsReadThenTranslatedCopiedAndSavedWithTheTranslation() {
        LoopbackServer.start()
        prefs.edit().putInt("languagePositon", 2).commit() // 英语
        shadowOf(app).grantPermissions(CAMERA)
        val crop = Robolectric.buildActivity(CropActivityTranslate::class.java).setup()
        crop.get().click(R.id.camara_img)
        crop.answer(photo("Hello world"))
        crop.get().click(R.id.scan)
        val result = waitFor { started() }
        assertEquals(OcrResultActivityTranslate::class.java.name, result.component!!.className)

        val screen = Robolectric.buildActivity(OcrResultActivityTranslate::class.java, result).setup().get()
        assertEquals("Hello world", screen.text(R.id.ocrResult))
        // The result screen opens with the same source language, position 2, that the crop screen
        // used.
        assertEquals(2, screen.view<Spinner>(R.id.language_spinner).selectedItemPosition)
        screen.view<Spinner>(R.id.language_spinner2).setSelection(6) // 德语
        screen.click(R.id.translate_img)
        // The translation arrives off the main thread, so the field is polled until it is no
        // longer empty.
        assertEquals("[de] Hello world", waitFor { screen.text(R.id.tanslateResult).ifEmpty { null } })
        val again = Robolectric.buildActivity(OcrResultActivityTranslate::class.java, result).setup().get()
        // A second screen built from the same intent shows target 6, so the target choice is kept.
        assertEquals(6, again.view<Spinner>(R.id.language_spinner2).selectedItemPosition)

        screen.click(R.id.copy_img)
        // Copy joins the original and the translation with "\n", and saving writes the same text
        // followed by "\r\n".
        assertEquals("Hello world\n[de] Hello world", clipboard())
        assertEquals("Hello world\n[de] Hello world\r\n", screen.saved())
        screen.view<TextView>(R.id.ocrResult).text = "Hello"
        // Editing the original changes only the first line; the existing translation is kept.
        assertEquals("Hello\n[de] Hello world\r\n", screen.saved())
    }

    @Test
    fun translationWithTheServerUnreachableSaysItFailed() {
        val screen = Robolectric.buildActivity(OcrResultActivityTranslate::class.java,
            Intent(app, OcrResultActivityTranslate::class.java).putExtra("result", "Hello")).setup().get()
        // The previous server address is kept so that the finally block can restore it for later
        // tests.
        val server = System.getProperty("scanking.server")
        // ServerSocket(0) picks a free local port and closes it at once, so the translation
        // request is sent to a port with no listener.
        System.setProperty("scanking.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            screen.click(R.id.translate_img)
            toast("翻译失败！")
        } finally {
            System.setProperty("scanking.server", server)
        }
        // After a failure, the translation field stays empty.
        assertEquals("", screen.text(R.id.tanslateResult))
    }
}
