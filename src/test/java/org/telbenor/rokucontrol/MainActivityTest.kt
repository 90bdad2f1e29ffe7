/*
 * Robolectric tests of the watch's remote screen. None calls pairPhone, so commands go from the
 * watch itself to RokuTv on loopback. Each test builds MainActivity after resetAppState, grants
 * Wi-Fi where the app needs a network, and polls with waitFor for the dot's colour, a toast or a
 * line RokuTv recorded.
 */
package org.telbenor.rokucontrol

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextClock
import androidx.wear.ambient.AmbientModeSupport
import com.google.android.wearable.compat.WearableActivityController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.RokuTv

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The first 14 send remote keys; btnApps, last, opens the channel list, and Power and Apps are
     * the two left out of the white ambient-exit tint.
     */
    private val buttons = listOf(R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight, R.id.btnSelect,
        R.id.btnBack, R.id.btnHome, R.id.btnRewind, R.id.btnPlayPause, R.id.btnFastForward,
        R.id.btnVolUp, R.id.btnVolDown, R.id.btnMute, R.id.btnPower, R.id.btnApps)

    @Before
    fun setUp() = resetAppState()

    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun remoteOpensWithEveryViewBoundAndDrawn() {
        val activity = open().get()
        assertEquals(15, buttons.map { activity.requireViewById<ImageButton>(it) }
            .count { it.drawable != null && it.hasOnClickListeners() })
        // requireViewById throws when the view is absent, so this call alone checks the clock.
        activity.requireViewById<TextClock>(R.id.textClock)
        assertNotNull(activity.requireViewById<View>(R.id.statusDot).background)
    }

    @Test
    fun sessionColoursTheDotFromTheTvAndStopReleasesWifi() {
        saveTv("127.0.0.1")
        val controller = open()
        grantWifi()
        // Green comes after the device-info request to the saved address succeeds, and stopping
        // must drop the Wi-Fi request.
        waitFor { controller.get().dotColor() == Color.GREEN }
        assertTrue(RokuTv.received.contains("GET /query/device-info"))
        controller.stop()
        assertFalse(wifiHeld())

        saveTv("127.0.0.2") // nothing answers there
        controller.start()
        grantWifi()
        waitFor { controller.get().dotColor() == Color.RED }
    }

    @Test
    fun discoveryFindsAndSavesTheTv() {
        // With no saved TV, opening starts discovery; RokuTv answers the search, and the name from
        // its device-info reply shows in the toast and is saved to roku_prefs.
        val activity = open().get()
        grantWifi()
        waitFor { ShadowToast.getTextOfLatestToast() == "Found: ${RokuTv.NAME}" }
        assertEquals(RokuTv.MAC, RokuControlHelper.rokuMac)
        val prefs = activity.getSharedPreferences("roku_prefs", 0)
        assertEquals("127.0.0.1", prefs.getString("roku_ip", null))
        assertEquals(RokuTv.NAME, prefs.getString("roku_name", null))
        waitFor { activity.dotColor() == Color.GREEN }
    }

    @Test
    fun discoveryWithNothingAnsweringTurnsTheDotRed() {
        System.setProperty("roku.ssdp.address", "127.0.0.2")
        try {
            val activity = open().get()
            grantWifi()
            waitFor { ShadowToast.showedToast("Scanning for Roku...") }
            // Yellow shows while the scan runs, red once it ends with nothing found, and no
            // address is saved.
            assertEquals(Color.YELLOW, activity.dotColor())
            waitFor { ShadowToast.getTextOfLatestToast() == "No Roku found. Long-press dot to retry." }
            assertEquals(Color.RED, activity.dotColor())
            assertNull(RokuControlHelper.rokuIp)
        } finally {
            System.setProperty("roku.ssdp.address", "127.0.0.1")
        }
    }

    @Test
    fun eachKeyButtonSendsItsEcpKey() {
        saveTv("127.0.0.1")
        val activity = open().get()
        grantWifi()
        // Waiting for the connection matters: while not connected, Power wakes the TV instead of
        // sending a keypress, as the next test shows.
        waitFor { RokuControlHelper.isConnected }
        val keys = listOf("Up", "Down", "Left", "Right", "Select", "Back", "Home", "Rev", "Play", "Fwd",
            "VolumeUp", "VolumeDown", "VolumeMute", "Power")
        // Buttons and keys are in the same order; take(14) leaves out btnApps, which sends no key.
        buttons.take(14).forEach { activity.click(it) }
        keys.forEach { tvReceived("POST /keypress/$it") }
    }

    @Test
    fun powerWhileNotConnectedWakesTheTvInstead() {
        // No Wi-Fi is granted and no connection made; with a saved MAC, Power sends a Wake-on-LAN
        // packet that RokuTv records.
        saveTv("127.0.0.1", RokuTv.MAC)
        open().get().click(R.id.btnPower)
        tvReceived("WOL ${RokuTv.MAC}")
        assertFalse(RokuTv.received.contains("POST /keypress/Power"))
    }

    @Test
    fun crownSendsVolumeKeys() {
        saveTv("127.0.0.1")
        val activity = open().get()
        // One scroll event each way; tvReceived checks only that both keys arrive, not which
        // direction gave which.
        for (scroll in listOf(-1f, 1f)) {
            val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, scroll) }
            val properties = MotionEvent.PointerProperties().apply { id = 0 }
            val now = SystemClock.uptimeMillis()
            val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(properties),
                arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
            assertTrue(activity.onGenericMotionEvent(event))
        }
        tvReceived("POST /keypress/VolumeUp")
        tvReceived("POST /keypress/VolumeDown")
    }

    @Test
    fun appsNeedsAKnownTv() {
        val activity = open().get()
        activity.click(R.id.btnApps)
        assertEquals("Please discover a Roku first", ShadowToast.getTextOfLatestToast())
        // Without a known TV, Apps only shows the toast and starts no activity; once a TV is saved
        // it starts AppLauncherActivity.
        assertNull(shadowOf(activity).nextStartedActivity)

        saveTv("127.0.0.1")
        activity.click(R.id.btnApps)
        assertEquals(AppLauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun ambientDimsAndExitRestores() {
        val activity = open().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(AmbientModeSupport.FRAGMENT_TAG)!!
        // Reaches through AmbientModeSupport's private delegate to the callback that the
        // WearableActivityController stub stored, so the test can call it as the system would.
        val system = fragment.field("mDelegate")!!.field("mWearableController")!!
            .field("callback") as WearableActivityController.AmbientCallback
        val dot = activity.requireViewById<View>(R.id.statusDot)
        val clock = activity.requireViewById<TextClock>(R.id.textClock)
        fun filter(id: Int) = activity.requireViewById<ImageButton>(id).colorFilter
        fun tint(color: Int) = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        // Low-bit ambient hides the dot, tints every button gray and turns off the clock's
        // anti-aliasing; exit restores white on the others, Power's own red and the anti-aliasing.
        system.onEnterAmbient(Bundle().apply { putBoolean(AmbientModeSupport.EXTRA_LOWBIT_AMBIENT, true) })
        assertEquals(View.INVISIBLE, dot.visibility)
        buttons.forEach { assertEquals(tint(Color.GRAY), filter(it)) }
        assertFalse(clock.paint.isAntiAlias)

        system.onUpdateAmbient()
        system.onExitAmbient()
        assertEquals(View.VISIBLE, dot.visibility)
        buttons.dropLast(2).forEach { assertEquals(tint(Color.WHITE), filter(it)) }
        assertEquals(tint(Color.parseColor("#FF4444")), filter(R.id.btnPower))
        assertTrue(clock.paint.isAntiAlias)
    }
}
