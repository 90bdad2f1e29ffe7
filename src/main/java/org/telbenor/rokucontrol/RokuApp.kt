/*
 * Read-only pairing of a name and app id, compared by value.
 */
package org.telbenor.rokucontrol

data class RokuApp(val name: String, val appId: String)
