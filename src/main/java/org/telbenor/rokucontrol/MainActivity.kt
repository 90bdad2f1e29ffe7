/*
 * Runs a Wear OS remote control for a Roku. Button taps and rotary crown turns become key presses
 * sent through RokuCommandRouter, and a status dot shows the connection state. onCreate binds the
 * views, attaches ambient support, initialises the router and subscribes to its status updates.
 * onStart then opens a session and scans for a device when no address is known, and onStop closes
 * the session. The isDiscovering flag is shared by the scan and the status callback so the yellow
 * scanning colour is not overwritten mid-scan. The ambient callbacks dim or restore the controls
 * and keep the clock current.
 */
package org.telbenor.rokucontrol

import android.graphics.Color
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.wear.ambient.AmbientModeSupport
import org.telbenor.rokucontrol.RokuControlHelper.Keys
import org.telbenor.rokucontrol.databinding.ActivityMainBinding

/**
 * Implementing AmbientCallbackProvider is what lets AmbientModeSupport.attach obtain the callback
 * object built in getAmbientCallback.
 */
class MainActivity : FragmentActivity(), AmbientModeSupport.AmbientCallbackProvider {

    private lateinit var binding: ActivityMainBinding
    private lateinit var ambientController: AmbientModeSupport.AmbientController
    /**
     * Set to true when a scan starts and cleared when the discoverTv callback fires. It blocks
     * overlapping scans and keeps status updates from repainting the dot while it is yellow.
     */
    private var isDiscovering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ambientController = AmbientModeSupport.attach(this)
        // The router is initialised before its status listener is assigned and before onStart
        // opens a session, so both act on an initialised router.
        RokuCommandRouter.init(this)

        // Connectivity status updates
        RokuCommandRouter.onStatusChanged = { connected ->
            runOnUiThread {
                // The callback is wrapped in runOnUiThread because views may only be changed on
                // the main thread. During a scan the dot keeps its yellow colour and the update is
                // dropped.
                if (!isDiscovering) {
                    binding.statusDot.setBackgroundColor(if (connected) Color.GREEN else Color.RED)
                }
            }
        }

        setupButtons()
    }

    override fun onStart() {
        super.onStart()
        // Start the session, then scan for a Roku if no IP is known
        RokuCommandRouter.startSession {
            runOnUiThread {
                // The address is checked only after the session-start callback fires, so discovery
                // runs only when the router still has no address at that point.
                if (RokuCommandRouter.rokuIp == null) {
                    startRokuDiscovery()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with startSession in onStart, so a session is open only while the screen is
        // started.
        RokuCommandRouter.endSession()
    }

    private fun startRokuDiscovery() {
        // Makes repeated long presses on the dot do nothing while a scan is already running.
        if (isDiscovering) return
        isDiscovering = true
        binding.statusDot.setBackgroundColor(Color.YELLOW)
        Toast.makeText(this, "Scanning for Roku...", Toast.LENGTH_SHORT).show()
        // isDiscovering is cleared first in the callback so that later status updates can colour
        // the dot again, whether or not a device was found.
        RokuCommandRouter.discoverTv(4000) { found ->
            isDiscovering = false
            if (found) {
                Toast.makeText(this, "Found: ${RokuCommandRouter.rokuName ?: "Roku"}", Toast.LENGTH_SHORT).show()
                // The session is started again now that a device address is known, unless the
                // screen was left meanwhile; onStart starts it on return.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    RokuCommandRouter.startSession()
                }
            } else {
                // Red marks the failed scan, and the toast tells the user that a long press on the
                // dot retries.
                binding.statusDot.setBackgroundColor(Color.RED)
                Toast.makeText(this, "No Roku found. Long-press dot to retry.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupButtons() {
        binding.btnUp.setOnClickListener { RokuCommandRouter.sendKey(Keys.UP) }
        binding.btnDown.setOnClickListener { RokuCommandRouter.sendKey(Keys.DOWN) }
        binding.btnLeft.setOnClickListener { RokuCommandRouter.sendKey(Keys.LEFT) }
        binding.btnRight.setOnClickListener { RokuCommandRouter.sendKey(Keys.RIGHT) }
        binding.btnSelect.setOnClickListener { RokuCommandRouter.sendKey(Keys.SELECT) }
        binding.btnBack.setOnClickListener { RokuCommandRouter.sendKey(Keys.BACK) }
        binding.btnHome.setOnClickListener { RokuCommandRouter.sendKey(Keys.HOME) }
        binding.btnRewind.setOnClickListener { RokuCommandRouter.sendKey(Keys.REV) }
        binding.btnPlayPause.setOnClickListener { RokuCommandRouter.sendKey(Keys.PLAY) }
        binding.btnFastForward.setOnClickListener { RokuCommandRouter.sendKey(Keys.FWD) }
        binding.btnVolUp.setOnClickListener { RokuCommandRouter.sendKey(Keys.VOL_UP) }
        binding.btnVolDown.setOnClickListener { RokuCommandRouter.sendKey(Keys.VOL_DOWN) }
        binding.btnMute.setOnClickListener { RokuCommandRouter.sendKey(Keys.MUTE) }
        binding.btnPower.setOnClickListener { RokuCommandRouter.sendKey(Keys.POWER) }
        // The power button keeps its own red tint, and the same tint is set again on leaving
        // ambient mode.
        binding.btnPower.setColorFilter(Color.parseColor("#FF4444"))

        // A long press on the dot is the manual retry. Returning true consumes the long click so
        // no ordinary click follows.
        binding.statusDot.setOnLongClickListener {
            startRokuDiscovery()
            true
        }

        binding.btnApps.setOnClickListener {
            // The app launcher is only opened once a Roku address is known. Without one the tap
            // shows a toast and returns.
            if (RokuCommandRouter.rokuIp == null) {
                Toast.makeText(this, "Please discover a Roku first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(this, AppLauncherActivity::class.java))
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Check if the event comes from rotary input such as a crown
        if (event.action == MotionEvent.ACTION_SCROLL && event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            // The axis value is negated so that a positive result means volume up. For example, an
            // AXIS_SCROLL of -1.0 becomes 1.0 and sends VOL_UP. Any magnitude, such as 2.5, still
            // sends one key per event.
            val verticalScroll = -event.getAxisValue(MotionEvent.AXIS_SCROLL)

            if (verticalScroll > 0.0f) {
                // Crown scrolled UP/CW -> Volume Up
                RokuCommandRouter.sendKey(Keys.VOL_UP)
            } else if (verticalScroll < 0.0f) {
                // Crown scrolled DOWN/CCW -> Volume Down
                RokuCommandRouter.sendKey(Keys.VOL_DOWN)
            }
            // Rotary scroll events are always consumed, even a 0.0 value that sends no key.
            return true
        }
        // Other motion events fall through to the default handling.
        return super.onGenericMotionEvent(event)
    }

    override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback {
        return object : AmbientModeSupport.AmbientCallback() {
            override fun onEnterAmbient(ambientDetails: Bundle?) {
                super.onEnterAmbient(ambientDetails)
                // Entering ambient mode paints both backgrounds black, hides the status dot and
                // tints every button gray.
                binding.root.setBackgroundColor(Color.BLACK)
                binding.rootLayout.setBackgroundColor(Color.BLACK)
                
                // Hide dot and dim buttons
                binding.statusDot.visibility = View.INVISIBLE
                binding.btnUp.setColorFilter(Color.GRAY)
                binding.btnDown.setColorFilter(Color.GRAY)
                binding.btnLeft.setColorFilter(Color.GRAY)
                binding.btnRight.setColorFilter(Color.GRAY)
                binding.btnSelect.setColorFilter(Color.GRAY)
                binding.btnBack.setColorFilter(Color.GRAY)
                binding.btnHome.setColorFilter(Color.GRAY)
                binding.btnRewind.setColorFilter(Color.GRAY)
                binding.btnPlayPause.setColorFilter(Color.GRAY)
                binding.btnFastForward.setColorFilter(Color.GRAY)
                binding.btnVolUp.setColorFilter(Color.GRAY)
                binding.btnVolDown.setColorFilter(Color.GRAY)
                binding.btnMute.setColorFilter(Color.GRAY)
                binding.btnApps.setColorFilter(Color.GRAY)
                binding.btnPower.setColorFilter(Color.GRAY)

                // On low-bit ambient screens anti-aliasing is turned off for the clock text. It is
                // turned back on when leaving ambient mode.
                if (ambientDetails?.getBoolean(AmbientModeSupport.EXTRA_LOWBIT_AMBIENT, false) == true) {
                    binding.textClock.paint.isAntiAlias = false
                }
                refreshClock()
            }
            override fun onExitAmbient() {
                super.onExitAmbient()
                // Leaving ambient mode shows the dot again and restores white tints, except for
                // the red power button.
                binding.root.setBackgroundColor(Color.BLACK)
                binding.rootLayout.setBackgroundColor(Color.BLACK)

                // Restore active UI
                binding.statusDot.visibility = View.VISIBLE
                binding.btnUp.setColorFilter(Color.WHITE)
                binding.btnDown.setColorFilter(Color.WHITE)
                binding.btnLeft.setColorFilter(Color.WHITE)
                binding.btnRight.setColorFilter(Color.WHITE)
                binding.btnSelect.setColorFilter(Color.WHITE)
                binding.btnBack.setColorFilter(Color.WHITE)
                binding.btnHome.setColorFilter(Color.WHITE)
                binding.btnRewind.setColorFilter(Color.WHITE)
                binding.btnPlayPause.setColorFilter(Color.WHITE)
                binding.btnFastForward.setColorFilter(Color.WHITE)
                binding.btnVolUp.setColorFilter(Color.WHITE)
                binding.btnVolDown.setColorFilter(Color.WHITE)
                binding.btnMute.setColorFilter(Color.WHITE)
                binding.btnApps.setColorFilter(Color.WHITE)
                binding.btnPower.setColorFilter(Color.parseColor("#FF4444"))

                binding.textClock.paint.isAntiAlias = true
                refreshClock()
            }
            override fun onUpdateAmbient() {
                super.onUpdateAmbient()
                // Called periodically while in ambient mode, so refreshing here keeps the shown
                // time current.
                refreshClock()
            }
        }
    }

    private fun refreshClock() {
        // On API 30 (R) and above, refreshTime is called directly. Older versions reassign each
        // format to its own value, which makes TextClock apply the format again and redraw the
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) binding.textClock.refreshTime()
        else { binding.textClock.format12Hour = binding.textClock.format12Hour; binding.textClock.format24Hour = binding.textClock.format24Hour }
    }
}
