/*
 * Tests how the watch's RokuCommandRouter chooses between the phone and the watch's own network.
 * Watch and phone share one process here, so the phone's pong reads the same RokuControlHelper
 * that saveTv filled. checkPhone starts a phone check and runs the looper until its callback
 * answers.
 */
package org.telbenor.rokucontrol

import android.os.Looper
import com.google.android.gms.wearable.Wearable
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.RokuTv
import standin.ShadowWearable

@RunWith(RobolectricTestRunner::class)
class RokuCommandRouterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetAppState()
        RokuCommandRouter.init(app)
    }

    private fun checkPhone(): Boolean? {
        var answer: Boolean? = null
        RokuCommandRouter.checkPhoneConnection { answer = it }
        waitFor { answer != null }
        return answer
    }

    @Test
    fun pingGetsPongWithPhoneWifiAndDevice_withoutWifiActionsStayLocal() {
        pairPhone()
        saveTv("127.0.0.1", RokuTv.MAC)
        val pongs = mutableListOf<JSONObject>()
        Wearable.getMessageClient(app).addListener { if (it.path == "/roku/pong") pongs += JSONObject(String(it.data)) }

        // hasWifi comes from phoneWifi(true) in pairPhone; connected is false because no TV
        // connection was made.
        assertEquals(true, checkPhone())
        assertTrue(pongs.single().getBoolean("hasWifi"))
        assertFalse(pongs.single().getBoolean("connected"))
        assertEquals("127.0.0.1", pongs.single().getString("ip"))
        assertEquals(RokuTv.MAC, pongs.single().getString("mac"))

        // A phone without Wi-Fi counts as not connected, so the key goes from the watch straight
        // to the TV and never through the phone.
        phoneWifi(false)
        assertEquals(false, checkPhone())
        assertFalse(RokuCommandRouter.isPhoneConnected)
        RokuCommandRouter.sendKey("Home")
        tvReceived("POST /keypress/Home")
        assertFalse(phoneReceived().any { "/roku/send_key" in it })
    }

    @Test
    fun noPongWithinTimeoutMeansLocal() {
        pairPhone()
        ShadowWearable.phoneAppAnswers = false
        var answer: Boolean? = null
        RokuCommandRouter.checkPhoneConnection { answer = it }
        // No pong: still no answer after 2400 ms of looper time, false by 2500, so the timeout
        // falls in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertEquals(null, answer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(false, answer)
    }

    @Test
    fun failedSendRepeatsTheKeyLocally() {
        pairPhone()
        saveTv("127.0.0.1")
        assertEquals(true, checkPhone())
        // After a good check, a send that cannot reach the phone is repeated locally and clears
        // isPhoneConnected.
        ShadowWearable.paired = false // the phone goes out of reach
        RokuCommandRouter.sendKey("Back")
        tvReceived("POST /keypress/Back")
        assertFalse(RokuCommandRouter.isPhoneConnected)
        assertFalse(phoneReceived().any { "/roku/send_key" in it })
    }

    @Test
    fun discoveryResponseAfterItsTimeoutOnlySavesTheDevice() {
        pairPhone()
        // The phone stops answering once it has answered the ping, so the scan times out.
        Wearable.getMessageClient(app).addListener { if (it.path == "/roku/pong") ShadowWearable.phoneAppAnswers = false }
        val results = mutableListOf<Boolean>()
        RokuCommandRouter.discoverTv(4000) { results += it }
        @Suppress("UNCHECKED_CAST")
        val pending = RokuCommandRouter.field("pendingDiscoveryCallbacks") as Map<String, *>
        waitFor { pending.isNotEmpty() }
        val requestId = pending.keys.single()
        // 7500 ms of looper time runs well past the 4000 ms scan timeout, which drops the pending
        // entry and starts the watch's own scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500))
        assertTrue(pending.isEmpty())
        assertTrue(wifiHeld()) // the scan went to the watch's own path

        // A response with that request id, arriving after the timeout, still saves the device, but
        // no callback is called, so results stays empty.
        val phone = Robolectric.buildService(PhoneRokuCommandService::class.java).create().get()
        val late = JSONObject().put("requestId", requestId).put("success", true)
            .put("ip", "127.0.0.1").put("mac", RokuTv.MAC).put("name", RokuTv.NAME)
        Wearable.getMessageClient(phone).sendMessage(ShadowWearable.WATCH, "/roku/discovery_response", late.toString().toByteArray())
        waitFor { RokuControlHelper.rokuIp == "127.0.0.1" }
        assertEquals(RokuTv.NAME, RokuControlHelper.rokuName)
        assertTrue(results.isEmpty())
    }
}
