/*
 * Groups string constants, each a distinct path beginning with /roku.
 */
package org.telbenor.rokucontrol

object RokuMessagePaths {
    /**
     * Being const, these values are inlined into callers, so changing one requires recompiling
     * them.
     */
    const val PATH_DISCOVER = "/roku/discover"
    const val PATH_DISCOVERY_RESPONSE = "/roku/discovery_response"
    const val PATH_PING = "/roku/ping"
    const val PATH_PONG = "/roku/pong"
    const val PATH_CONNECT = "/roku/connect"
    const val PATH_DISCONNECT = "/roku/disconnect"
    const val PATH_SEND_KEY = "/roku/send_key"
    const val PATH_LAUNCH_APP = "/roku/launch_app"
    const val PATH_STATUS_UPDATE = "/roku/status_update"
}
