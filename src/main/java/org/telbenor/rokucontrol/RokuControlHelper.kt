package org.telbenor.rokucontrol

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Shared helper to communicate with Roku TVs via ECP HTTP REST API.
 * This component manages network discovery (SSDP), Wake-On-LAN, and ECP key press commands.
 */
object RokuControlHelper {

    private const val TAG = "RokuControl"

    // Roku ECP Commands constants
    object Keys {
        const val POWER = "Power"
        const val HOME = "Home"
        const val REV = "Rev"
        const val FWD = "Fwd"
        const val PLAY = "Play"
        const val UP = "Up"
        const val DOWN = "Down"
        const val LEFT = "Left"
        const val RIGHT = "Right"
        const val SELECT = "Select"
        const val BACK = "Back"
        const val VOL_UP = "VolumeUp"
        const val VOL_DOWN = "VolumeDown"
        const val MUTE = "VolumeMute"
    }

    private var appContext: Context? = null
    private lateinit var prefs: SharedPreferences
    private var connectivityManager: ConnectivityManager? = null
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var wifiRefCount = 0
    private var isWifiBound = false
    private var hardwareWifiLock: WifiManager.WifiLock? = null

    var rokuIp: String? = null
        private set
    var rokuMac: String? = null
        private set
    var rokuName: String? = null
        private set
    var isConnected: Boolean = false
        private set

    var onStatusChanged: ((Boolean) -> Unit)? = null

    // HTTP client with short timeouts
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        prefs = appContext!!.getSharedPreferences("roku_prefs", Context.MODE_PRIVATE)
        connectivityManager =
            appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Load persistent settings
        rokuIp = prefs.getString("roku_ip", null)
        rokuMac = prefs.getString("roku_mac", null)
        rokuName = prefs.getString("roku_name", null)
    }

    // Callbacks of every caller waiting for the same Wi-Fi request
    private val pendingWifiReadyCallbacks = ArrayList<() -> Unit>()
    private val pendingWifiFailedCallbacks = ArrayList<() -> Unit>()

    /**
     * Requests a Wi-Fi network and binds the process to it, holding a hardware Wi-Fi lock meanwhile.
     * Reference counted; a request already in flight is shared instead of replaced.
     */
    fun acquireWifi(
        onAvailable: () -> Unit = {},
        onLost: () -> Unit = {}
    ) {
        // The count goes up even when the call later fails, so every acquireWifi must be paired
        // with releaseWifi or forceReleaseWifi.
        wifiRefCount++
        // Queue the callbacks so every waiting caller is notified. The bound flag is read under the
        // lock that dispatchWifiReady takes, so a caller arriving mid-dispatch is answered here or
        // by that dispatch, never queued after the list was cleared.
        val bound = synchronized(this) {
            if (!isWifiBound) {
                pendingWifiReadyCallbacks.add(onAvailable)
                pendingWifiFailedCallbacks.add(onLost)
            }
            isWifiBound
        }
        if (bound) {
            onAvailable()
            return
        }

        // If a binding request is already in flight, wait for its callback!
        if (wifiNetworkCallback != null) {
            return
        }

        // Without a ConnectivityManager (init not called) every queued caller is told of failure,
        // not just this one.
        val cm = connectivityManager ?: run {
            dispatchWifiFailed()
            return
        }

        // Acquire a persistent hardware WifiLock
        val wm = appContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // The lock is not reference counted, so one release drops it no matter how many callers
        // shared the request.
        if (hardwareWifiLock == null) {
            hardwareWifiLock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RokuControl_WatchWifiLock")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Binding routes all sockets of the process, including the OkHttp calls and
                // discovery, over this Wi-Fi network.
                cm.bindProcessToNetwork(network)
                isWifiBound = true
                Log.d(TAG, "Watch Wi-Fi acquired (refCount: $wifiRefCount)")
                dispatchWifiReady()
            }

            // Lost while held: the process is unbound, and the request, still registered, binds
            // again in onAvailable when Wi-Fi returns.
            override fun onLost(network: Network) {
                super.onLost(network)
                cm.bindProcessToNetwork(null)
                isWifiBound = false
            }

            // Fires when the 10-second request timeout passes with no Wi-Fi. The system drops
            // the request, so the callback is cleared and the next acquireWifi requests anew.
            override fun onUnavailable() {
                super.onUnavailable()
                isWifiBound = false
                releaseHardwareLock() // Release Wi-Fi lock on failure
                wifiNetworkCallback = null
                dispatchWifiFailed()
            }
        }

        wifiNetworkCallback = callback
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        // 10000 ms timeout; onUnavailable is called if no Wi-Fi network appears within it.
        cm.requestNetwork(request, callback, 10000)
    }

    private fun dispatchWifiReady() {
        // Callbacks are copied and both lists cleared under the lock, then run outside it, so a
        // callback may call acquireWifi again without deadlock or changing the list it is read
        // from.
        val callbacks = synchronized(this) {
            val ready = ArrayList(pendingWifiReadyCallbacks)
            pendingWifiReadyCallbacks.clear()
            pendingWifiFailedCallbacks.clear()
            ready
        }
        for (cb in callbacks) {
            cb()
        }
    }

    /**
     * Clears the ready list too, so a caller is notified once, either ready or failed.
     */
    private fun dispatchWifiFailed() {
        val callbacks = synchronized(this) {
            val failed = ArrayList(pendingWifiFailedCallbacks)
            pendingWifiReadyCallbacks.clear()
            pendingWifiFailedCallbacks.clear()
            failed
        }
        for (cb in callbacks) {
            cb()
        }
    }

    /**
     * Release one active Wi-Fi request. If none are left, releases the Wi-Fi binding.
     */
    fun releaseWifi() {
        // Releasing more times than acquiring still ends at zero here, since forceReleaseWifi
        // resets the count.
        wifiRefCount--
        if (wifiRefCount <= 0) {
            forceReleaseWifi()
        }
    }

    /**
     * Drops all Wi-Fi requests immediately and unbinds the process from the network.
     */
    fun forceReleaseWifi() {
        wifiRefCount = 0
        synchronized(this) {
            pendingWifiReadyCallbacks.clear()
            pendingWifiFailedCallbacks.clear()
        }
        wifiNetworkCallback?.let { callback ->
            try {
                // The process is unbound before the callback is unregistered, so no socket stays
                // tied to a network that is no longer requested.
                connectivityManager?.bindProcessToNetwork(null)
                connectivityManager?.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering callback: ${e.message}")
            }
            wifiNetworkCallback = null
        }
        
        // Release the hardware lock immediately
        releaseHardwareLock()
        isWifiBound = false
    }

    private fun releaseHardwareLock() {
        try {
            if (hardwareWifiLock?.isHeld == true) {
                hardwareWifiLock?.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing hardware lock: ${e.message}")
        }
        // Dropped even if release threw, so the next acquireWifi creates a fresh lock.
        hardwareWifiLock = null
    }

    fun interface DiscoveryCallback {
        fun onResult(success: Boolean)
    }

    /**
     * Discovers Roku on the local network using SSDP M-SEARCH UDP multicast discovery.
     */
    fun discoverTv(timeoutMs: Long = 4000, callback: DiscoveryCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            val ctx = appContext ?: run {
                withContext(Dispatchers.Main) {
                    callback.onResult(false)
                }
                return@launch
            }
            val wifiManager = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Android filters incoming multicast unless a multicast lock is held, so SSDP replies
            // could be missed without it.
            val multicastLock = wifiManager.createMulticastLock("roku_discovery")
            multicastLock.setReferenceCounted(false)
            multicastLock.acquire()

            var socket: DatagramSocket? = null
            var success = false

            try {
                socket = DatagramSocket()
                // A short receive timeout lets the loop re-check the overall timeoutMs; a 4000 ms
                // discovery makes about four receive attempts when nothing replies.
                socket.soTimeout = 1000 // 1s socket receive timeout
                socket.broadcast = true

                val searchMessage = "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 2\r\n" +
                        "ST: roku:ecp\r\n" +
                        "\r\n"

                // The system property roku.ssdp.address can point the search elsewhere.
                val group = InetAddress.getByName(System.getProperty("roku.ssdp.address", "239.255.255.250"))
                // The length uses the string length, which equals the byte count only because the
                // message is ASCII.
                val packet = DatagramPacket(searchMessage.toByteArray(), searchMessage.length, group, 1900)
                socket.send(packet)

                // Listen for responses within the given timeframe
                val buffer = ByteArray(2048)
                val startTime = System.currentTimeMillis()
                val seenIps = mutableSetOf<String>()

                // Timeouts throw inside the inner try and are swallowed, so only the elapsed time
                // ends the loop unless a Roku is verified.
                while (System.currentTimeMillis() - startTime < timeoutMs) {
                    val receivePacket = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(receivePacket)
                        val receivedIp = receivePacket.address.hostAddress ?: continue
                        val responseText = String(receivePacket.data, 0, receivePacket.length)
                        
                        // Replies are filtered loosely; the HTTP probe below is what confirms a
                        // device.
                        if (responseText.contains("roku:ecp", ignoreCase = true) || 
                            responseText.contains(":8060", ignoreCase = true)) {
                            
                            // Each IP is probed at most once, since several SSDP replies from one
                            // device are common.
                            if (seenIps.add(receivedIp)) {
                                // Runs a blocking HTTP probe on this IO coroutine; its up to 1.5 s
                                // connect plus read timeouts count against timeoutMs.
                                if (probeAndSaveRoku(receivedIp)) {
                                    success = true
                                    break // Found and verified Roku!
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Receive timed out or failed; keep listening
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Discovery error: ${e.message}")
            } finally {
                socket?.close()
                if (multicastLock.isHeld) multicastLock.release()
            }

            withContext(Dispatchers.Main) {
                callback.onResult(success)
            }
        }
    }

    /**
     * Probes the given IP on port 8060 to verify it is a Roku device and retrieves device name/MAC.
     */
    private fun probeAndSaveRoku(ip: String): Boolean {
        try {
            // Use a short timeout for direct checks (1.5s)
            val client = httpClient.newBuilder()
                .connectTimeout(1500, TimeUnit.MILLISECONDS)
                .readTimeout(1500, TimeUnit.MILLISECONDS)
                .build()

            val request = Request.Builder()
                .url("http://$ip:8060/query/device-info")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // An empty or missing body counts as not a Roku and nothing is saved.
                    val xml = response.body?.string() ?: return false

                    // Parse name, wifi mac, and ethernet mac
                    val friendlyName = extractXmlTag(xml, "user-device-name") 
                        ?: extractXmlTag(xml, "friendly-device-name")
                        ?: extractXmlTag(xml, "model-name")
                        ?: "Roku"
                    
                    val wifiMac = extractXmlTag(xml, "wifi-mac")
                    val ethernetMac = extractXmlTag(xml, "ethernet-mac")
                    // Wi-Fi MAC is preferred; with neither tag the stored MAC is kept, since
                    // saveDevice skips null values.
                    val macAddr = wifiMac ?: ethernetMac

                    saveDevice(ip, macAddr, friendlyName)
                    return true
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Device at $ip is not a reachable Roku: ${e.message}")
        }
        return false
    }

    private fun extractXmlTag(xml: String, tag: String): String? {
        // Non-greedy match takes the first occurrence; the tag is not regex-escaped, so tag names
        // must not contain regex characters.
        val regex = "<$tag>(.*?)</$tag>".toRegex(RegexOption.IGNORE_CASE)
        return regex.find(xml)?.groupValues?.get(1)?.trim()
    }

    /**
     * Attempt query Roku device status via GET request.
     */
    fun connect() {
        val ip = rokuIp ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("http://$ip:8060/query/device-info")
                    .build()

                httpClient.newCall(request).execute().use { resp ->
                    val successful = resp.isSuccessful
                    // Set on the IO thread while listeners get the result on the main thread.
                    isConnected = successful
                    withContext(Dispatchers.Main) {
                        onStatusChanged?.invoke(successful)
                    }
                }
            } catch (e: Exception) {
                isConnected = false
                withContext(Dispatchers.Main) {
                    onStatusChanged?.invoke(false)
                }
            }
        }
    }

    /**
     * Clear connected status.
     */
    fun disconnect() {
        isConnected = false
        // Invoked on the calling thread, unlike connect, which always notifies on the main thread.
        onStatusChanged?.invoke(false)
    }

    /**
     * Saves the Roku's IP, and its MAC and name when given, in memory and in preferences.
     */
    fun saveDevice(ip: String, mac: String? = null, name: String? = null) {
        rokuIp = ip
        if (mac != null) rokuMac = mac
        if (name != null) rokuName = name

        // saveDevice may run before init; values are then only held in memory until the process
        // ends.
        if (::prefs.isInitialized) {
            prefs.edit()?.apply {
                putString("roku_ip", ip)
                if (mac != null) putString("roku_mac", mac)
                if (name != null) putString("roku_name", name)
                apply()
            }
        }
    }

    /**
     * Sends command code to ECP via HTTP POST.
     * If Roku is offline and the key is POWER, attempts Wake-on-LAN.
     */
    fun sendKey(key: String, targetIp: String? = null) {
        val ip = targetIp ?: rokuIp
        val mac = rokuMac
        // Wake-on-LAN is tried only while not connected and a MAC is known; in that case the Power
        // key is not also sent over HTTP.
        if (!isConnected) {
            if (key == Keys.POWER && mac != null && mac.isNotEmpty()) {
                wakeOnLan(mac)
                return
            }
        }

        if (ip == null) {
            Log.e(TAG, "Cannot send key $key: Roku IP is null!")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("http://$ip:8060/keypress/$key")
                    .post(RequestBody.create(null, ByteArray(0)))
                    .build()
                
                httpClient.newCall(request).execute().use { resp ->
                    // Always log the response code
                    Log.d(TAG, "Sent key $key to $ip - HTTP Response: ${resp.code}")
                    if (resp.code == 403) {
                        Log.w(TAG, "Roku returned 403 Forbidden! Check 'Control by mobile apps' in Roku settings.")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed sending key $key: ${e.message}")
            }
        }
    }

    /**
     * Launches a channel directly by its ID.
     */
    fun launchApp(appId: String) {
        val ip = rokuIp ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url("http://$ip:8060/launch/$appId")
                    .post(RequestBody.create(null, ByteArray(0)))
                    .build()
                // The response is closed right away so its connection returns to the pool; the
                // status code is ignored.
                httpClient.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to launch app $appId: ${e.message}")
            }
        }
    }

    /**
     * Builds and broadcasts a Magic Packet to wake the Roku (Wake-on-LAN).
     */
    private fun wakeOnLan(macAddress: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val macBytes = macAddress.split(":", "-").map { it.toInt(16).toByte() }.toByteArray()
                val bytes = ByteArray(6 + 16 * macBytes.size)
                // A magic packet is six 0xFF bytes then the MAC repeated 16 times; for a 6-byte
                // MAC that is 6 + 96 = 102 bytes. A MAC part that is not hex throws here and is
                // only logged.
                for (i in 0..5) bytes[i] = 0xff.toByte()
                // Steps by the MAC length so each copy lands right after the previous one: offsets
                // 6, 12, ... up to 96 for a 6-byte MAC.
                for (i in 6 until bytes.size step macBytes.size) {
                    System.arraycopy(macBytes, 0, bytes, i, macBytes.size)
                }

                // Limited broadcast to port 9, the usual discard port for magic packets; it
                // reaches the local subnet only.
                // The system property roku.wol.address can point the packet elsewhere.
                val address = InetAddress.getByName(System.getProperty("roku.wol.address", "255.255.255.255"))
                val packet = DatagramPacket(bytes, bytes.size, address, 9)
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    socket.send(packet)
                }
                Log.d(TAG, "Wake-on-LAN magic packet sent to $macAddress")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send WoL packet: ${e.message}")
            }
        }
    }
}
