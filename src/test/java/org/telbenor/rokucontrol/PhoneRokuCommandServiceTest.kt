/*
 * Tests the path through a paired phone: pairPhone gives a reachable phone with Wi-Fi,
 * PhoneRokuCommandService answers the watch in the same process, and phoneReceived reads the
 * service's log to show which paths went through it.
 */
package org.telbenor.rokucontrol

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.RokuTv

@RunWith(RobolectricTestRunner::class)
class PhoneRokuCommandServiceTest {
    @Before
    fun setUp() = resetAppState()

    @Test
    fun createdServiceRestoresTheSavedDevice() {
        // The second save gives a null MAC and a name; after the reset, the created service
        // restores all three, so that null did not erase the stored MAC.
        saveTv("127.0.0.1", "AA:BB:CC:DD:EE:FF")
        RokuControlHelper.saveDevice("127.0.0.1", null, "Living Room")
        resetAppState() // a new process: only roku_prefs remains

        Robolectric.buildService(PhoneRokuCommandService::class.java).create()

        assertEquals("127.0.0.1", RokuControlHelper.rokuIp)
        assertEquals("AA:BB:CC:DD:EE:FF", RokuControlHelper.rokuMac)
        assertEquals("Living Room", RokuControlHelper.rokuName)
    }

    @Test
    fun connectAndDisconnectReachTheWatchAsStatusUpdates() {
        pairPhone()
        saveTv("127.0.0.1")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { controller.get().dotColor() == Color.GREEN }
        assertTrue(RokuCommandRouter.isPhoneConnected)
        // The watch holds no Wi-Fi request, since the TV is reached through the phone.
        assertFalse(wifiHeld())
        assertTrue(phoneReceived().any { "/roku/connect" in it })

        // Stopping sends a disconnect through the phone, and its status update turns the dot red.
        controller.stop()
        waitFor { controller.get().dotColor() == Color.RED }
        assertTrue(phoneReceived().any { "/roku/disconnect" in it })
    }

    @Test
    fun keysAndChannelsGoThroughThePhoneToTheTv() {
        pairPhone()
        saveTv("127.0.0.1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { RokuCommandRouter.isPhoneConnected && activity.dotColor() == Color.GREEN }
        activity.click(R.id.btnUp)
        tvReceived("POST /keypress/Up")
        // Row 4 launches channel 12, sent through the phone.
        Robolectric.buildActivity(AppLauncherActivity::class.java).setup().get().tapChannel(4)
        tvReceived("POST /launch/12")
        assertTrue(phoneReceived().any { "/roku/send_key" in it })
        assertTrue(phoneReceived().any { "/roku/launch_app" in it })
        assertFalse(wifiHeld())
    }

    @Test
    fun scanStartedOnTheWatchRunsOnThePhone() {
        pairPhone()
        // No TV is saved, so opening starts a scan that the phone runs and answers.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowToast.getTextOfLatestToast() == "Found: ${RokuTv.NAME}" }
        assertTrue(phoneReceived().any { "/roku/discover" in it })
        assertEquals("127.0.0.1", RokuControlHelper.rokuIp)
        assertFalse(wifiHeld())
    }
}
