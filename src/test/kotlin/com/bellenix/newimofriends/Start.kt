/*
 * Runnable entry that launches the app under Robolectric with native graphics, waits out the
 * splash, prints the shown screen's class and texts, and draws its decor view into
 * target/screen.png.
 */
package com.bellenix.newimofriends

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: plays the phone under Robolectric. Launches the app as its icon does, lets the
 * splash's second pass, prints the screen now shown with its texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Phone.setUp()
        val screen = Phone.start().get()
        val root = screen.window.decorView
        println(screen.javaClass.name)
        Phone.texts(root).forEach { println("  $it") }
        // Native graphics mode makes the draw give real pixels; the laid-out decor view sets the
        // bitmap's size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $png")
    }
}
