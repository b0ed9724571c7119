/*
 * Renders the app's first screen once, as a picture. It sets up the host, a paired receiver and a
 * caster stub, builds MainActivity through Robolectric, and draws its window into
 * target/start.png. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.example.easy_rtk_connect

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/** The app's start (README): the stand-ins and the host's part, then MainActivity; saves target/start.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AndroidHost()
        GnssReceiverStub("GNSS Receiver", RECEIVER_ADDRESS)
        NtripCasterStub(2101, "VRS-RTCM32", "tester", "ngii").use {
            val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The target folder must already exist, or outputStream throws. PNG ignores the
            // quality of 100.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
