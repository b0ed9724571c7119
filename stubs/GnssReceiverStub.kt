// Stand-in for a Bluetooth GNSS receiver (a device these machines lack), under Robolectric's Bluetooth
// shadows: a paired device whose SPP socket RtkService connects to. It writes NMEA GGA and GST lines with
// valid checksums into that socket and collects the bytes the service writes to it.
package com.example.easy_rtk_connect

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class GnssReceiverStub(name: String, address: String) {
    val socket: BluetoothSocket
    private val received = ByteArrayOutputStream()

    init {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val sink = shadowOf(socket).outputStreamSink
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val read = sink.read(buffer)
                    if (read < 0) break
                    synchronized(received) { received.write(buffer, 0, read) }
                }
            } catch (e: IOException) {
            }
        }
    }

    /** Every byte the service has written to the receiver so far. */
    fun receivedBytes(): ByteArray = synchronized(received) { received.toByteArray() }

    fun sendGga(quality: Int, altitude: String) =
        send("GPGGA,012345.00,3723.2475,N,12712.2345,E,$quality,12,0.8,$altitude,M,18.5,M,1.0,0000")

    fun sendGst(latError: String, lonError: String, altError: String) =
        send("GPGST,012345.00,0.9,1.2,0.8,45.0,$latError,$lonError,$altError")

    /** Writes one NMEA sentence, with its checksum, as the receiver sends it. */
    fun send(body: String): String {
        // Sentences go out only when a test calls send, with a fixed time and position, whereas a
        // real receiver streams its own sentences continuously.
        val line = "\$$body*%02X".format(body.fold(0) { sum, c -> sum xor c.code })
        shadowOf(socket).inputStreamFeeder.apply {
            write("$line\r\n".toByteArray())
            flush()
        }
        return line
    }
}
