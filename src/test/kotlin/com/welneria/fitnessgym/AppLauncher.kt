/*
 * Launches MainActivity under Robolectric with native graphics, waits for the first screen after
 * loading, prints its visible texts and saves a PNG of the window. Robolectric supplies the
 * Android runtime on the JVM, so no device is needed.
 */
package com.welneria.fitnessgym

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its users' host does here: Robolectric launches the real [MainActivity], this
 * prints what the first screen shows and saves its picture to target/screenshots/start.png.
 * Run with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun start() {
        // Waits up to 10 s until no node tagged "loading" is left, meaning the first real screen
        // is up.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("loading").fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
        // Prints the whole unmerged semantics tree, keeps only the lines that contain "Text = ",
        // and strips the quotes and brackets around each value, giving one text per line.
        println(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
            .lines().filter { "Text = " in it }
            .map { it.substringAfter("Text = ").trim().removeSurrounding("'").removeSurrounding("[", "]") }
            .filter { it.isNotBlank() }.joinToString("\n"))
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // PixelCopy reports back on the main looper's handler. Idling that looper afterwards lets
        // the copy finish before the bitmap is written.
        rule.runOnUiThread { PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper())) }
        shadowOf(Looper.getMainLooper()).idle()
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot -> ${out.absolutePath}")
    }
}
