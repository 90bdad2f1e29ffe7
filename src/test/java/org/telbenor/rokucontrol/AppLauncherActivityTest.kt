/*
 * Robolectric tests of the channel picker: one reads every row's label through the adapter, the
 * other taps a row for a saved TV and checks the launch request, the toast, the finish and the
 * Wi-Fi release.
 */
package org.telbenor.rokucontrol

import android.widget.TextView
import androidx.wear.widget.WearableRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppLauncherActivityTest {
    @Before
    fun setUp() = resetAppState()

    @Test
    fun listsTheThirteenChannels() {
        val activity = Robolectric.buildActivity(AppLauncherActivity::class.java).setup().get()
        val list = activity.requireViewById<WearableRecyclerView>(R.id.recyclerViewApps)
        val adapter = list.adapter!!
        // Each row is bound by hand into a fresh holder, since no layout pass has placed the rows
        // on screen.
        val names = (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, position)
            (holder.itemView as TextView).text.toString()
        }
        assertEquals(13, names.size)
        assertEquals("BBC iPlayer", names.first())
        assertEquals("Spotify", names.last())
    }

    @Test
    fun tapLaunchesTheChannelAndCloses() {
        saveTv("127.0.0.1")
        val controller = Robolectric.buildActivity(AppLauncherActivity::class.java).setup()
        // The activity holds a Wi-Fi request as soon as it is set up, and pausing and stopping it
        // must let the request go.
        assertTrue(wifiHeld())
        controller.get().tapChannel(4)
        // Row 4, Netflix, launches channel id 12 on RokuTv.
        tvReceived("POST /launch/12")
        assertEquals("Launching Netflix...", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
        controller.pause().stop()
        assertFalse(wifiHeld())
    }
}
