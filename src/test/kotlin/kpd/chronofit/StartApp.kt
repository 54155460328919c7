/*
 * Boots the app and lets three seconds of main-looper time pass. It then walks the main screen's
 * view tree to print every non-empty text, and renders the decor view into a PNG.
 */
package kpd.chronofit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, outside the test run: `mvn -B test -Dtest=StartApp`. Starts the app as Android
 * would, runs the main looper for a few seconds, prints the main screen's texts and writes
 * target/screenshots/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppHost() {
    @Test
    fun start() {
        val main = startMain().get()
        idle(3000)
        val decor = main.window.decorView
        val texts = mutableListOf<String>()
        // The walk is depth-first, so texts print in the order their views appear in the tree.
        fun collect(view: View) {
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(decor)
        println("Main screen: " + texts.joinToString(" | "))
        // The decor view has its size from the layout that setup ran; native graphics mode makes
        // draw paint real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshots/main.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }
}
