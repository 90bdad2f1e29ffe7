/*
 * Shows a scrollable list of Roku apps on a Wear OS watch and, when one is tapped, sends a launch
 * command with its channel ID and closes. onCreate inflates the layout and wires the adapter,
 * which binds each app name and passes clicks back to a callback in the activity. onStart and
 * onStop pair a Wi-Fi acquire with its release, but only when no phone connection is reported.
 * Rotary input is turned into vertical scrolling of the list.
 */
package org.telbenor.rokucontrol

import android.os.Bundle
import android.view.InputDevice
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableLinearLayoutManager
import org.telbenor.rokucontrol.databinding.ActivityAppLauncherBinding
import org.telbenor.rokucontrol.databinding.ItemAppBinding

class AppLauncherActivity : FragmentActivity() {

    private lateinit var binding: ActivityAppLauncherBinding
    /**
     * True only while this activity holds a Wi-Fi request it made in onStart, so onStop releases
     * just what it took.
     */
    private var isLocalWifiAcquired = false

    // Static list of Roku apps offered in the launcher, with their channel IDs
    private val appList = listOf(
        RokuApp("BBC iPlayer",    "11703"),
        RokuApp("ITVX",           "42329"),
        RokuApp("Channel 4",      "34785"),
        RokuApp("Channel 5",      "27424"),
        RokuApp("Netflix",        "12"),
        RokuApp("Prime Video",    "13"),
        RokuApp("Sky News",       "27181"),
        RokuApp("NOW TV",         "20242"),
        RokuApp("YouTube",        "837"),
        RokuApp("Disney+",        "291097"),
        RokuApp("Apple TV",       "551012"),
        RokuApp("The Roku Channel","151907"),
        RokuApp("Spotify",        "22297")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppLauncherBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupRecyclerView()
    }

    override fun onStart() {
        super.onStart()
        if (!RokuCommandRouter.isPhoneConnected) {
            isLocalWifiAcquired = true
            RokuControlHelper.acquireWifi()
        }
    }

    override fun onStop() {
        super.onStop()
        // Checks the flag rather than isPhoneConnected, because the connection state can change
        // between start and stop.
        if (isLocalWifiAcquired) {
            RokuControlHelper.releaseWifi()
            isLocalWifiAcquired = false
        }
    }

    private fun setupRecyclerView() {
        val rv = binding.recyclerViewApps
        
        // Lets the first and last items scroll to the centre of the round screen
        rv.isEdgeItemsCenteringEnabled = true
        
        rv.layoutManager = WearableLinearLayoutManager(this)
        
        // After one launch the activity finishes, so its onStop then releases Wi-Fi if this
        // activity acquired it.
        rv.adapter = AppAdapter(appList) { app ->
            // Send launch command via object singleton
            RokuCommandRouter.launchApp(app.appId)
            // Provide visual cue
            Toast.makeText(this, "Launching ${app.name}...", Toast.LENGTH_SHORT).show()
            // Close the launcher after launching
            finish()
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Support rotary input scrolling
        if (event.action == MotionEvent.ACTION_SCROLL &&
            event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)
        ) {
            // The negated axis value times 60 gives pixels. For example, an axis value of 1.0
            // becomes scrollBy(0, -60), and -0.5 becomes 30. toInt truncates, so any delta smaller
            // than 1/60 scrolls nothing.
            val delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL)
            val scrollAmount = (delta * 60f).toInt() 
            binding.recyclerViewApps.scrollBy(0, scrollAmount)
            // Returning true marks the event consumed, so the superclass never sees rotary
            // scrolls.
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    private class AppAdapter(
        private val apps: List<RokuApp>,
        private val onAppClick: (RokuApp) -> Unit
    ) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

        class AppViewHolder(val itemBinding: ItemAppBinding) : RecyclerView.ViewHolder(itemBinding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val itemBinding = ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return AppViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val app = apps[position]
            holder.itemBinding.tvAppItem.text = app.name
            // The listener is set again on every bind, so a recycled view launches the app now at
            // this position.
            holder.itemBinding.tvAppItem.setOnClickListener {
                onAppClick(app)
            }
        }

        override fun getItemCount() = apps.size
    }
}
