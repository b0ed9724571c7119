// Stand-in for an NTRIP caster (a server these machines lack): a TCP server on 127.0.0.1 with one mount
// point, one user and password. It answers "ICY 200 OK" and then sends RTCM 3 frames it builds until the
// client closes; a wrong mount or wrong credentials get "HTTP/1.0 401 Unauthorized". It keeps each request
// head and each NMEA line that clients send.
package com.example.easy_rtk_connect

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NtripCasterStub(port: Int, private val mount: String, private val user: String, private val password: String, private val station: ByteArray = ByteArray(0)) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val requests = CopyOnWriteArrayList<List<String>>()
    val nmeaLines = CopyOnWriteArrayList<String>()
    private val sent = ByteArrayOutputStream()

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    /** Every RTCM byte sent so far, in order. */
    fun sentBytes(): ByteArray = synchronized(sent) { sent.toByteArray() }

    private fun serve(client: Socket) = client.use {
        val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        requests += head
        val out = client.getOutputStream()
        val auth = "Authorization: Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        // An unknown mount gets 401 here, whereas NTRIP 1.0 casters answer a request for an
        // unknown mount with their sourcetable.
        if (head.firstOrNull() == "GET /$mount HTTP/1.0" && auth in head) {
            out.write("ICY 200 OK\r\n\r\n".toByteArray())
            thread(isDaemon = true) { sendRtcm(out) }
        } else {
            out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
            client.shutdownOutput()
        }
        try {
            input.lineSequence().forEach { nmeaLines += it }
        } catch (e: IOException) {
        }
    }

    private fun sendRtcm(out: OutputStream) {
        try {
            var count = 0
            while (true) {
                val frame = rtcmFrame(count++)
                synchronized(sent) {
                    out.write(frame)
                    sent.write(frame)
                }
                Thread.sleep(200)
            }
        } catch (e: IOException) {
        }
    }

    /** An RTCM 3 frame: 0xD3, a 10-bit length, a type 1005 station message and its CRC-24Q. */
    private fun rtcmFrame(count: Int): ByteArray {
        val payload = ByteArray(19)
        payload[0] = (1005 shr 4).toByte()
        payload[1] = ((1005 and 0xF) shl 4).toByte()
        payload[2] = count.toByte()
        // After the message number, the payload is a pattern built from the counter, optionally
        // overwritten by the station bytes. It is not a real station record as a caster would
        // relay.
        for (i in 3 until payload.size) payload[i] = (count * 31 + i * 17).toByte()
        station.copyInto(payload, 3)
        val frame = byteArrayOf(0xD3.toByte(), 0, payload.size.toByte()) + payload
        var crc = 0
        for (b in frame) {
            crc = crc xor ((b.toInt() and 0xFF) shl 16)
            repeat(8) {
                crc = crc shl 1
                if (crc and 0x1000000 != 0) crc = crc xor 0x1864CFB
            }
        }
        return frame + byteArrayOf((crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    override fun close() = server.close()
}
