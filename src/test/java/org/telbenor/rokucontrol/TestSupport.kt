package org.telbenor.rokucontrol

import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import java.lang.reflect.Modifier
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.wear.widget.WearableRecyclerView
import org.robolectric.shadows.ShadowLog
import standin.RokuTv
import standin.ShadowWearable

/**
 * Robolectric keeps the app's Kotlin objects alive across the tests of one sandbox; each test
 * starts them as a new process would: every mutable field back to its default, collections empty.
 */
fun resetAppState() {
    RokuTv.start()
    RokuTv.received.clear()
    ShadowWearable.reset()
    for (type in listOf(RokuControlHelper::class.java, RokuCommandRouter::class.java)) {
        for (field in type.declaredFields) {
            // INSTANCE is the object itself and must not be nulled.
            if (!Modifier.isStatic(field.modifiers) || field.name == "INSTANCE") continue
            field.isAccessible = true
            val value = field.get(null)
            when {
                // Collections are cleared in place before the final check below, so final
                // collections are emptied too. Other final fields are kept.
                value is MutableCollection<*> -> value.clear()
                value is MutableMap<*, *> -> value.clear()
                Modifier.isFinal(field.modifiers) -> {}
                // Only boolean, int and reference fields are reset; any other primitive keeps its
                // value.
                field.type == Boolean::class.javaPrimitiveType -> field.setBoolean(null, false)
                field.type == Int::class.javaPrimitiveType -> field.setInt(null, 0)
                !field.type.isPrimitive -> field.set(null, null)
            }
        }
    }
}

/** Runs the main looper until the condition holds, as the app's background work finishes. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    // The timeout uses the wall clock, since idling the looper does not move it; the default is 10
    // s.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives background threads time to run between looper idles.
        Thread.sleep(20)
    }
}

private val connectivity: ConnectivityManager
    get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

/** The host's part: the Wi-Fi network that the app requested becomes available. */
fun grantWifi() {
    // This waits until the app has registered its Wi-Fi request before answering it.
    waitFor { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
    val network = ShadowNetwork.newInstance(1)
    // This iterates over a copy, since a callback may register or unregister during onAvailable.
    shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(network) }
}

/** The host's part: the phone's active network is Wi-Fi, or not. */
fun phoneWifi(on: Boolean) {
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    // This sets the capabilities on the active network, which MessageTask.hasWifi reads.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Whether the app holds a Wi-Fi request. */
fun wifiHeld() = shadowOf(connectivity).networkCallbacks.isNotEmpty()

/** The host's part: a paired phone, with Wi-Fi. */
fun pairPhone() {
    ShadowWearable.paired = true
    phoneWifi(true)
}

/** A TV the app already knows, as a saved device. */
fun saveTv(ip: String, mac: String? = null) {
    // init gives the helper its context before the save.
    RokuControlHelper.init(RuntimeEnvironment.getApplication())
    RokuControlHelper.saveDevice(ip, mac, null)
}

/** The paths that the phone service received, from its log. */
fun phoneReceived() = ShadowLog.getLogsForTag("PhoneRokuService").map { it.msg }

fun MainActivity.dotColor() = (requireViewById<View>(R.id.statusDot).background as ColorDrawable).color

fun MainActivity.click(id: Int) = requireViewById<View>(id).performClick()

fun AppLauncherActivity.tapChannel(position: Int) {
    val list = requireViewById<WearableRecyclerView>(R.id.recyclerViewApps)
    // Layout at 454x2000 px creates holders for the first positions; without it,
    // findViewHolderForAdapterPosition gives null.
    list.measure(0, 0)
    list.layout(0, 0, 454, 2000)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** Waits until the TV stand-in has received the request. */
fun tvReceived(line: String) = waitFor { RokuTv.received.contains(line) }

/** Reads a private field, for reaching the host's side of a library. */
fun Any.field(name: String): Any? {
    // This walks up the superclasses, since the field may be declared in a parent.
    var type: Class<*>? = javaClass
    while (type != null) {
        type.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
        type = type.superclass
    }
    error("no field $name")
}
