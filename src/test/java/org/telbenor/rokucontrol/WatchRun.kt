package org.telbenor.rokucontrol

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.RokuTv

/**
 * The start command's host (README): runs the watch app and its phone companion under Robolectric
 * against the TV stand-in, doing the host's part (the stand-in started, the phone paired with
 * Wi-Fi, Wi-Fi granted to the watch's request, the main looper run). It presses Select, saves a PNG
 * of the watch screen and prints what the TV received. Not a test; the default test run leaves it
 * out. -Dphone=false runs the watch alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchRun {
    @Test
    fun run() {
        resetAppState()
        RokuTv.verbose = true
        ShadowLog.stream = System.out
        if (System.getProperty("phone") != "false") pairPhone()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Wi-Fi is granted whenever the app holds a request, as the watch asks for one when it
        // works without the phone. This allows 20 s.
        waitFor(20000) {
            if (wifiHeld()) grantWifi()
            activity.dotColor() == Color.GREEN
        }
        activity.click(R.id.btnSelect)
        tvReceived("POST /keypress/Select")
        save(activity.requireViewById(R.id.rootLayout), "watch-screen.png")
        println("TV received:\n  " + RokuTv.received.joinToString("\n  "))
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Black goes under the view so transparent pixels come out black in the PNG.
        Canvas(bitmap).apply { drawColor(Color.BLACK) }.let { view.draw(it) }
        // The target folder must already exist. PNG ignores the quality of 100.
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name")
    }
}
