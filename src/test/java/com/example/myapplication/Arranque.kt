package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: opens the real MainActivity in Robolectric (the host here), with the Wi‑Fi Direct
 * radio stand-in from stubs/, prints the texts the screen shows and writes a picture of the
 * window to target/pantalla.png. Run it with `mvn -q test -Dtest=Arranque`; its name keeps it
 * out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun arrancar() {
        // Lets the first composition finish, so the text nodes exist before they are read.
        regla.waitForIdle()
        // Unmerged tree so texts inside buttons and cards appear one by one; flatMap because each
        // node's Text property is a list.
        regla.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("Pantalla: $it") }

        val vista = regla.activity.window.decorView
        // Sized from the laid-out decor view; Bitmap.createBitmap throws if either size is 0.
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, where views must be touched.
        regla.runOnUiThread { vista.draw(Canvas(imagen)) }
        // Relative path, resolved against the working directory of the test run.
        val archivo = File("target/pantalla.png")
        // PNG is lossless, so the quality value 100 has no effect.
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagen de la pantalla: ${archivo.absolutePath}")
    }
}
