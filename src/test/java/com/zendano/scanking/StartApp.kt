package com.zendano.scanking

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches the activity named by -Dactivity (default: the
 * launcher, SplashActivity) under Robolectric, lets it settle, then writes target/start/screen.png
 * and the visible texts to target/start/texts.txt. Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The cast is unchecked: it does not verify that the class extends Activity. A wrong name
        // throws ClassNotFoundException here.
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(System.getProperty("activity", "com.zendano.scanking.ui.SplashActivity")) as Class<out Activity>
        // The server is started before the activity is built, so the activity's first requests
        // find it running.
        LoopbackServer.start()
        // -Dcamera.image=<jpeg>: the camera stand-in (stubs/camera) takes that picture
        System.getProperty("camera.image")?.let { FakeCamera.install(File(it)) }
        val controller = Robolectric.buildActivity(activity).setup()
        // This advances the paused main looper's clock by three seconds and runs the delayed work
        // that falls due, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val out = File("target/start").apply { mkdirs() }
        val decor = controller.get().window.decorView
        // createBitmap throws on a zero size, which a decor that was never laid out would give.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        val global = WindowManagerGlobal.getInstance()
        // Every window root is walked, so dialogs and popups are included, not only the activity's
        // decor.
        for (name in global.viewRootNames) collectTexts(global.getRootView(name), texts)
        File(out, "texts.txt").writeText(texts.joinToString("\n"))
        println("Started ${activity.name}; texts:\n" + texts.joinToString("\n"))
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewRootForTest) {
            // Compose keeps its text in semantics nodes, not TextViews, so the merged tree is read
            // as well.
            for (node in view.semanticsOwner.getAllSemanticsNodes(true)) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
