/*
 * Decides, for each Roku action on the watch, whether to forward it over the Wear Data Layer to a
 * paired phone or to run it through RokuControlHelper on the watch. checkPhoneConnection is the
 * gate: it looks up a reachable node with the phone capability, pings it, and sets
 * isPhoneConnected and cachedPhoneNodeId from the pong. startSession and discoverTv run that check
 * first, while sendKey, launchApp and endSession only read its cached result. Most phone-bound
 * sends clear both fields and repeat the action locally when they fail. init must run first, or
 * checkPhoneConnection reports false and the phone senders return without sending.
 */
package org.telbenor.rokucontrol

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Wear OS command router. Routes Roku actions to the phone when:
 *   1. The phone is reachable and reports Wi-Fi access.
 * Falls back to RokuControlHelper when the phone is unavailable.
 *
 * Communication uses Wear Data Layer's MessageClient:
 *   /roku/ping               → watch → phone  (ping to verify phone alive + has Wi-Fi)
 *   /roku/pong               → phone → watch  (JSON: {hasWifi, connected, ip, mac, name})
 *   /roku/connect            → watch → phone
 *   /roku/disconnect         → watch → phone
 *   /roku/send_key           → watch → phone  (JSON: {key, ip})
 *   /roku/launch_app         → watch → phone  (JSON: {appId, ip})
 *   /roku/discover           → watch → phone  (JSON: {requestId, timeoutMs})
 *   /roku/discovery_response → phone → watch  (JSON: {requestId, success, ip, mac, name})
 *   /roku/status_update      → phone → watch  (JSON: {connected, ip, mac, name})
 */
object RokuCommandRouter : MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {
    private const val TAG = "RokuCommandRouter"
    /**
     * How long a ping waits for its pong before the phone is treated as unreachable and routing
     * falls back to the watch.
     */
    private const val PING_TIMEOUT_MS = 2500L
    /**
     * Added to the caller's discovery timeout to get the wait for a discovery reply; with the
     * default 4000 ms that is 7500 ms.
     */
    private const val REQUEST_TIMEOUT_MS = 3500L
    /**
     * Capability that is both queried and listened for; only nodes advertising it are pinged.
     */
    private const val CAPABILITY_PHONE_APP = "roku_phone_control"

    /**
     * Set once by init; the null check there makes repeated init calls do nothing.
     */
    private var appContext: Context? = null

    // True only when a ping was sent AND the pong confirmed the phone has Wi-Fi
    @Volatile
    var isPhoneConnected: Boolean = false
        private set

    /**
     * Node id of the phone that answered the last ping; phone routing needs both this and
     * isPhoneConnected, and every failure path resets it to null.
     */
    private var cachedPhoneNodeId: String? = null

    /**
     * Read and written only under synchronized(this), so a call made while a ping is in flight
     * joins that ping instead of starting another.
     */
    private var isCheckingConnection = false
    /**
     * Callbacks waiting on the current check; they are all drained together and answered with the
     * one result.
     */
    private val pendingConnectionCallbacks = mutableListOf<(Boolean) -> Unit>()

    /**
     * Main-looper handler that runs the ping and discovery timeouts and posts status and discovery
     * results to listeners.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by a random request id; response, timeout and send failure each remove the entry, so
     * only the first of them to arrive gets the callback.
     */
    private val pendingDiscoveryCallbacks = ConcurrentHashMap<String, RokuControlHelper.DiscoveryCallback>()
    private val pendingDiscoveryTimeouts = ConcurrentHashMap<String, Runnable>()


    /**
     * Fed by phone status updates and, through the hook set in init, by RokuControlHelper while
     * phone routing is off.
     */
    var onStatusChanged: ((isConnected: Boolean) -> Unit)? = null
    private var phoneReportedConnected: Boolean = false

    /**
     * Read when building the send_key and launch_app payloads, where a null value is sent as an
     * empty string.
     */
    val rokuIp: String? get() {
        return RokuControlHelper.rokuIp
    }

    val rokuName: String? get() {
        return RokuControlHelper.rokuName
    }

    /**
     * Uses the application context so this singleton holds no shorter-lived context, then
     * registers itself for incoming phone messages and for changes to the phone capability.
     */
    fun init(context: Context) {
        if (appContext == null) {
            val applicationContext = context.applicationContext
            appContext = applicationContext
            RokuControlHelper.init(applicationContext)
            // Local status is passed on only while the phone is not routing, so the listener does
            // not hear two sources at once.
            RokuControlHelper.onStatusChanged = { isConnected ->
                if (!isPhoneConnected) {
                    onStatusChanged?.invoke(isConnected)
                }
            }
            Wearable.getMessageClient(applicationContext).addListener(this)
            Wearable.getCapabilityClient(applicationContext).addListener(this, CAPABILITY_PHONE_APP)
        }
    }

    /**
     * Any change to the capability's nodes triggers a new ping; the callback only logs, and the
     * result lands in isPhoneConnected.
     */
    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        checkPhoneConnection { connected ->
            Log.d(TAG, "Phone capability changed. Phone connected & has Wi-Fi: $connected")
        }
    }

    /**
     * Check whether the phone is reachable and reports Wi-Fi access.
     */
    fun checkPhoneConnection(callback: ((Boolean) -> Unit)?) {
        val ctx = appContext
        // Without init there is no context for the Wearable clients, so the callback is answered
        // false at once.
        if (ctx == null) {
            Log.e(TAG, "checkPhoneConnection: appContext is null! Cannot check connection.")
            callback?.invoke(false)
            return
        }

        // The callback is queued first; if a check is already running this call returns, and the
        // running check will answer the queued callback.
        synchronized(this) {
            if (callback != null) {
                pendingConnectionCallbacks.add(callback)
            }
            if (isCheckingConnection) {
                return
            }
            isCheckingConnection = true
        }

        // The flag is cleared and the list is copied under the lock, so callbacks queued while the
        // copy is being run wait for the next check instead of changing the list during iteration.
        val notifyAllCallbacks = { success: Boolean ->
            val cbsToRun: List<(Boolean) -> Unit>
            synchronized(this) {
                isCheckingConnection = false
                cbsToRun = ArrayList(pendingConnectionCallbacks)
                pendingConnectionCallbacks.clear()
            }
            cbsToRun.forEach { it(success) }
        }

        // FILTER_REACHABLE returns only connected nodes; a nearby node is preferred, otherwise the
        // first one is taken.
        Wearable.getCapabilityClient(ctx)
            .getCapability(CAPABILITY_PHONE_APP, CapabilityClient.FILTER_REACHABLE)
            .addOnSuccessListener { capabilityInfo ->
                val phoneNode = capabilityInfo.nodes.find { it.isNearby }
                    ?: capabilityInfo.nodes.firstOrNull()
                
                // No reachable phone means no ping is sent and every waiting callback gets false.
                if (phoneNode == null) {
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    notifyAllCallbacks(false)
                    return@addOnSuccessListener
                }

                cachedPhoneNodeId = phoneNode.id
                val targetNodeId = phoneNode.id

                // Declared before the listener so the listener can cancel it, and assigned once
                // the listener exists.
                var timeoutRunnable: Runnable? = null

                // Listen for the pong reply.
                val pongListener = object : MessageClient.OnMessageReceivedListener {
                    override fun onMessageReceived(messageEvent: MessageEvent) {
                        // Messages on other paths or from other nodes are ignored, and the
                        // listener stays registered until the expected pong arrives.
                        if (messageEvent.path == RokuMessagePaths.PATH_PONG && messageEvent.sourceNodeId == targetNodeId) {
                            Wearable.getMessageClient(ctx).removeListener(this)
                            
                            // Cancel the ping timeout
                            timeoutRunnable?.let { handler.removeCallbacks(it) }
                            
                            // For a JSON pong the result is hasWifi alone; "connected" is only
                            // stored, and a non-empty ip is saved as the current device.
                            val connected = try {
                                val json = JSONObject(String(messageEvent.data, StandardCharsets.UTF_8))
                                val hasWifi = json.optBoolean("hasWifi", false)
                                
                                phoneReportedConnected = json.optBoolean("connected", false)
                                
                                val ip = json.optString("ip", null)
                                val mac = json.optString("mac", null)
                                val name = json.optString("name", null)
                                
                                if (!ip.isNullOrEmpty()) {
                                    RokuControlHelper.saveDevice(ip, mac, name)
                                }
                                
                                hasWifi
                            } catch (e: Exception) {
                                // Non-JSON payload: a single byte of 1 means the phone has Wi-Fi
                                messageEvent.data.isNotEmpty() && messageEvent.data[0] == 1.toByte()
                            }

                            // A phone without Wi-Fi also loses its node id, so sendKey and
                            // launchApp run locally until the next successful check.
                            isPhoneConnected = connected
                            if (!connected) {
                                cachedPhoneNodeId = null
                            }
                            notifyAllCallbacks(connected)
                        }
                    }
                }

                // The 2.5s Timeout Guard
                timeoutRunnable = Runnable {
                    Log.w(TAG, "[WATCH] PING Timed Out! Phone ($targetNodeId) did not reply within ${PING_TIMEOUT_MS}ms.")
                    // Removing the listener here means a pong that arrives after the timeout is
                    // never processed.
                    Wearable.getMessageClient(ctx).removeListener(pongListener)
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    notifyAllCallbacks(false)
                }

                // The listener is registered and the timeout is armed before the ping goes out, so
                // a fast reply cannot arrive unheard.
                Wearable.getMessageClient(ctx).addListener(pongListener)
                handler.postDelayed(timeoutRunnable, PING_TIMEOUT_MS)

                // Fire the ping
                Wearable.getMessageClient(ctx)
                    .sendMessage(targetNodeId, RokuMessagePaths.PATH_PING, ByteArray(0))
                    .addOnFailureListener { e ->
                        Log.e(TAG, "[WATCH] Failed to dispatch PING: ${e.message}")
                        // A ping that cannot be sent takes the same path as a timeout: unhook the
                        // listener, cancel the guard, and report false.
                        Wearable.getMessageClient(ctx).removeListener(pongListener)
                        timeoutRunnable?.let { handler.removeCallbacks(it) }
                        isPhoneConnected = false
                        cachedPhoneNodeId = null
                        notifyAllCallbacks(false)
                    }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "[WATCH] Capability query failed: ${e.message}")
                // A failed capability query counts as no phone, which sends routing to the local
                // path.
                isPhoneConnected = false
                cachedPhoneNodeId = null
                notifyAllCallbacks(false)
            }
    }

    /**
     * Start a session. Routes through the phone if available, otherwise
     * acquires Wi-Fi locally and connects directly.
     *
     * @param onReady Called once the connection has been started, via the phone or locally.
     */
    fun startSession(onReady: () -> Unit = {}) {
        // On the phone route onReady fires as soon as the connect message is handed off, without
        // waiting for the phone to confirm it.
        checkPhoneConnection { hasWifi ->
            val nodeId = cachedPhoneNodeId
            if (hasWifi && nodeId != null) {
                // Phone has Wi-Fi — instruct it to connect
                sendConnectToPhone(nodeId)
                onReady()
            } else {
                // Local route: connect runs only after Wi-Fi is available, and losing Wi-Fi
                // reports a disconnected status.
                RokuControlHelper.acquireWifi(
                    onAvailable = {
                        RokuControlHelper.connect()
                        onReady()
                    },
                    onLost = { onStatusChanged?.invoke(false) }
                )
            }
        }
    }

    /**
     * End the session. Routes to phone if active, otherwise disconnects locally.
     */
    fun endSession() {
        // Uses the cached routing state without pinging again; the local Wi-Fi is released on
        // either branch.
        val nodeId = cachedPhoneNodeId
        if (isPhoneConnected && nodeId != null) {
            sendDisconnectToPhone(nodeId)
        } else {
            RokuControlHelper.disconnect()
        }
        RokuControlHelper.forceReleaseWifi()
    }

    /**
     * Same gate as startSession: a ping decides the route, and the local route acquires Wi-Fi
     * before discovering.
     */
    fun discoverTv(timeoutMs: Long = 4000L, callback: RokuControlHelper.DiscoveryCallback) {
        checkPhoneConnection { hasWifi ->
            val nodeId = cachedPhoneNodeId
            if (hasWifi && nodeId != null) {
                sendDiscoverToPhone(nodeId, timeoutMs, callback)
            } else {
                RokuControlHelper.acquireWifi(
                    onAvailable = {
                        RokuControlHelper.discoverTv(timeoutMs, callback)
                    }
                )
            }
        }
    }

    private fun sendDiscoverToPhone(nodeId: String, timeoutMs: Long, callback: RokuControlHelper.DiscoveryCallback) {
        val ctx = appContext ?: return
        // The request id travels in the payload and comes back in discovery_response, which is how
        // the reply finds this callback.
        val requestId = UUID.randomUUID().toString()
        pendingDiscoveryCallbacks[requestId] = callback
        
        // If no reply claims the callback within REQUEST_TIMEOUT_MS plus timeoutMs, discovery
        // reruns locally with the same timeout.
        val timeoutRunnable = Runnable {
            pendingDiscoveryTimeouts.remove(requestId)
            pendingDiscoveryCallbacks.remove(requestId)?.let { cb ->
                RokuControlHelper.acquireWifi(
                    onAvailable = { RokuControlHelper.discoverTv(timeoutMs, cb) }
                )
            }
        }
        pendingDiscoveryTimeouts[requestId] = timeoutRunnable
        handler.postDelayed(timeoutRunnable, REQUEST_TIMEOUT_MS + timeoutMs)

        // Used when the send itself fails: the timeout is cancelled and the callback is reclaimed
        // so the local discovery runs only once.
        val fallback = {
            pendingDiscoveryTimeouts.remove(requestId)?.let { handler.removeCallbacks(it) }
            pendingDiscoveryCallbacks.remove(requestId)?.let { cb ->
                RokuControlHelper.acquireWifi(
                    onAvailable = { RokuControlHelper.discoverTv(timeoutMs, cb) }
                )
            }
        }

        try {
            val obj = JSONObject().apply {
                put("requestId", requestId)
                put("timeoutMs", timeoutMs)
            }
            val payload = obj.toString().toByteArray(StandardCharsets.UTF_8)
            Wearable.getMessageClient(ctx).sendMessage(nodeId, RokuMessagePaths.PATH_DISCOVER, payload)
                .addOnFailureListener { 
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    fallback() 
                }
        } catch (e: Exception) {
            isPhoneConnected = false
            cachedPhoneNodeId = null
            fallback()
        }
    }

    /**
     * Routes on the cached result of the last check; no ping is sent per key.
     */
    fun sendKey(key: String) {
        val nodeId = cachedPhoneNodeId
        if (isPhoneConnected && nodeId != null) {
            sendKeyToPhone(nodeId, key)
        } else {
            RokuControlHelper.sendKey(key)
        }
    }

    private fun sendKeyToPhone(nodeId: String, key: String) {
        val ctx = appContext ?: return
        // Either an exception while building the payload or a failed send drops phone routing and
        // repeats the key locally.
        try {
            val obj = JSONObject().apply {
                put("key", key)
                put("ip", rokuIp ?: "")
            }
            val payload = obj.toString().toByteArray(StandardCharsets.UTF_8)
            Wearable.getMessageClient(ctx).sendMessage(nodeId, RokuMessagePaths.PATH_SEND_KEY, payload)
                .addOnFailureListener { 
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    RokuControlHelper.sendKey(key) 
                }
        } catch (e: Exception) {
            isPhoneConnected = false
            cachedPhoneNodeId = null
            RokuControlHelper.sendKey(key)
        }
    }

    /**
     * Same cached routing as sendKey, and the same fallback on failure in sendLaunchAppToPhone.
     */
    fun launchApp(appId: String) {
        val nodeId = cachedPhoneNodeId
        if (isPhoneConnected && nodeId != null) {
            sendLaunchAppToPhone(nodeId, appId)
        } else {
            RokuControlHelper.launchApp(appId)
        }
    }

    private fun sendLaunchAppToPhone(nodeId: String, appId: String) {
        val ctx = appContext ?: return
        try {
            val obj = JSONObject().apply {
                put("appId", appId)
                put("ip", rokuIp ?: "")
            }
            val payload = obj.toString().toByteArray(StandardCharsets.UTF_8)
            Wearable.getMessageClient(ctx).sendMessage(nodeId, RokuMessagePaths.PATH_LAUNCH_APP, payload)
                .addOnFailureListener { 
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    RokuControlHelper.launchApp(appId) 
                }
        } catch (e: Exception) {
            isPhoneConnected = false
            cachedPhoneNodeId = null
            RokuControlHelper.launchApp(appId)
        }
    }

    private fun sendConnectToPhone(nodeId: String) {
        val ctx = appContext ?: return
        // On failure the watch connects on its own after getting Wi-Fi; startSession's onReady has
        // already been called by then.
        Wearable.getMessageClient(ctx).sendMessage(nodeId, RokuMessagePaths.PATH_CONNECT, ByteArray(0))
            .addOnFailureListener { 
                isPhoneConnected = false
                cachedPhoneNodeId = null
                RokuControlHelper.acquireWifi(
                    onAvailable = { RokuControlHelper.connect() }
                )
            }
    }

    private fun sendDisconnectToPhone(nodeId: String) {
        val ctx = appContext ?: return
        // No failure listener is attached here, so a failed disconnect send leaves the routing
        // state as it is.
        Wearable.getMessageClient(ctx).sendMessage(nodeId, RokuMessagePaths.PATH_DISCONNECT, ByteArray(0))
    }

    /**
     * Handles only status updates and discovery replies; pongs are taken by the listener that each
     * ping registers.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        when (messageEvent.path) {
            RokuMessagePaths.PATH_STATUS_UPDATE -> {
                try {
                    val json = JSONObject(String(messageEvent.data, StandardCharsets.UTF_8))
                    // The status is read before the device is saved, and it is posted so
                    // onStatusChanged always runs on the main looper.
                    phoneReportedConnected = json.optBoolean("connected", false)
                    val isConnected = phoneReportedConnected
                    
                    val ip = json.optString("ip", null)
                    val mac = json.optString("mac", null)
                    val name = json.optString("name", null)
                    if (!ip.isNullOrEmpty()) {
                        RokuControlHelper.saveDevice(ip, mac, name)
                    }

                    handler.post {
                        onStatusChanged?.invoke(isConnected)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling status update: ${e.message}")
                }
            }
            RokuMessagePaths.PATH_DISCOVERY_RESPONSE -> {
                try {
                    val json = JSONObject(String(messageEvent.data, StandardCharsets.UTF_8))
                    // A missing requestId becomes an empty string, and since every id in the maps
                    // is a UUID, that matches no entry.
                    val requestId = json.optString("requestId")
                    val success = json.optBoolean("success", false)

                    // Cancelling the timeout first stops a local discovery from starting as well
                    // as this reply.
                    pendingDiscoveryTimeouts.remove(requestId)?.let { handler.removeCallbacks(it) }

                    if (success) {
                        val ip = json.optString("ip", null)
                        val mac = json.optString("mac", null)
                        val name = json.optString("name", null)
                        if (!ip.isNullOrEmpty()) {
                            RokuControlHelper.saveDevice(ip, mac, name)
                        }
                    }

                    // The callback is null if the timeout or a send failure already took it, and
                    // in that case nothing is reported.
                    val callback = pendingDiscoveryCallbacks.remove(requestId)
                    
                    handler.post {
                        callback?.onResult(success)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling discovery response: ${e.message}")
                }
            }
        }
    }
}
