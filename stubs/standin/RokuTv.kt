/*
 * Stand-in for a Roku TV on the LAN, on this machine's loopback (127.0.0.1): ECP over HTTP on port
 * 8060, SSDP discovery on UDP 1900 and Wake-on-LAN on UDP 9. Written from the app's own calls; it
 * records what it receives, for tests, and prints each request when started on its own.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object RokuTv {
    const val NAME = "Stand-in TV"
    const val MAC = "02:00:00:00:80:60"
    private val loopback = InetAddress.getByName("127.0.0.1")

    /** What the TV received, one line each: "GET /query/device-info", "POST /keypress/Up", "WOL <mac>". */
    val received = CopyOnWriteArrayList<String>()
    var verbose = false
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        val http = HttpServer.create(InetSocketAddress(loopback, 8060), 0)
        http.createContext("/") { exchange ->
            val request = "${exchange.requestMethod} ${exchange.requestURI.path}"
            record(request)
            val body = when {
                // The device-info reply holds only the name and Wi-Fi MAC; a real Roku's holds
                // many more fields.
                request == "GET /query/device-info" ->
                    "<device-info><user-device-name>$NAME</user-device-name><wifi-mac>$MAC</wifi-mac></device-info>"
                exchange.requestMethod == "POST" &&
                    (request.startsWith("POST /keypress/") || request.startsWith("POST /launch/")) -> ""
                else -> null
            }
            val bytes = body?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        udp(1900) { packet, socket ->
            val text = String(packet.data, 0, packet.length)
            if (text.startsWith("M-SEARCH") && text.contains("ST: roku:ecp", ignoreCase = true)) {
                record("SSDP M-SEARCH roku:ecp")
                val reply = "HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n" +
                    "LOCATION: http://127.0.0.1:8060/\r\nUSN: uuid:roku:ecp:STANDIN\r\n\r\n"
                socket.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
            }
        }
        val mac = MAC.split(":").map { it.toInt(16).toByte() }.toByteArray()
        val magic = ByteArray(6) { 0xff.toByte() } + (1..16).flatMap { mac.asList() }
        udp(9) { packet, _ ->
            if (packet.data.copyOf(packet.length).contentEquals(magic)) record("WOL $MAC")
        }
    }

    private fun udp(port: Int, handle: (DatagramPacket, DatagramSocket) -> Unit) {
        val socket = DatagramSocket(InetSocketAddress(loopback, port))
        thread(isDaemon = true, name = "RokuTv-udp-$port") {
            val buffer = ByteArray(2048)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                handle(packet, socket)
            }
        }
    }

    private fun record(line: String) {
        received.add(line)
        if (verbose) println("[TV] $line")
    }

    @JvmStatic
    fun main(args: Array<String>) {
        verbose = true
        start()
        println("[TV] $NAME listening on 127.0.0.1 (ECP 8060, SSDP 1900, Wake-on-LAN 9)")
    }
}
