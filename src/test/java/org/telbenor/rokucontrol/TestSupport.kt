package org.telbenor.rokucontrol

import android.os.Looper
import java.lang.reflect.Modifier
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps the app's Kotlin objects alive across the tests of one sandbox; each test
 * starts them as a new process would: every mutable field back to its default, collections empty.
 */
fun resetAppState() {
    for (type in listOf(RokuControlHelper::class.java, RokuCommandRouter::class.java)) {
        for (field in type.declaredFields) {
            if (!Modifier.isStatic(field.modifiers) || field.name == "INSTANCE") continue
            field.isAccessible = true
            val value = field.get(null)
            when {
                value is MutableCollection<*> -> value.clear()
                value is MutableMap<*, *> -> value.clear()
                Modifier.isFinal(field.modifiers) -> {}
                field.type == Boolean::class.javaPrimitiveType -> field.setBoolean(null, false)
                field.type == Int::class.javaPrimitiveType -> field.setInt(null, 0)
                !field.type.isPrimitive -> field.set(null, null)
            }
        }
    }
}

/** Runs the main looper until the condition holds, as the app's background work finishes. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
