/*
 * Runs a foreground service that bridges an NTRIP caster and a Bluetooth GNSS receiver.
 * onStartCommand reads connection settings from the intent, posts the notification, then launches
 * startBridgeCommunication on the IO scope. That loop forwards correction bytes from the TCP
 * socket to the Bluetooth socket. It also splits the receiver's NMEA text into lines, which
 * parseNmea folds into RtkStatusInfo, and it sends their GGA sentences back to the caster. Bound
 * clients reach the instance through LocalBinder and observe the three flows, while onDestroy
 * closes the shared socket fields and cancels the scope.
 */
package com.example.easy_rtk_connect

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Base64
import androidx.core.app.NotificationCompat
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RtkService : Service() {

    /**
     * Assigned only when a device address is given; otherwise it stays null, as do btOut and btIn,
     * and received corrections are not forwarded.
     */
    private var btSocket: BluetoothSocket? = null
    private var ntripSocket: Socket? = null
    /**
     * The IO dispatcher suits the blocking connect and read calls, and cancelling this one Job in
     * onDestroy stops every launched bridge.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * With replay = 1 a late subscriber sees only the latest line, whether a status message or an
     * NMEA sentence, and DROP_OLDEST lets tryEmit succeed without suspending the bridge loop.
     */
    private val _nmeaFlow = MutableSharedFlow<String>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val nmeaFlow: SharedFlow<String> = _nmeaFlow.asSharedFlow()

    /**
     * Carries a short hex preview of each correction chunk, not the raw bytes.
     */
    private val _rtcmFlow = MutableSharedFlow<String>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val rtcmFlow: SharedFlow<String> = _rtcmFlow.asSharedFlow()

    // 현재 수신 상태 데이터를 실시간으로 저장하는 객체
    private val _rtkStatusInfo = MutableStateFlow(RtkStatusInfo())
    val rtkStatusInfo: StateFlow<RtkStatusInfo> = _rtkStatusInfo.asStateFlow()

    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Local binding only: a client in the same process casts the IBinder and calls getService to
     * reach the flows directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): RtkService = this@RtkService
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /**
     * Any missing extra falls back to the default beside it, and a null intent uses them all,
     * including an empty address that skips Bluetooth.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val userId = intent?.getStringExtra("userId")?.trim() ?: ""
        val password = intent?.getStringExtra("password")?.trim() ?: "ngii"
        val server = intent?.getStringExtra("server") ?: "rts2.ngii.go.kr"
        val port = intent?.getIntExtra("port", 2101) ?: 2101
        val mountPoint = intent?.getStringExtra("mountPoint") ?: "VRS-RTCM32"
        val address = intent?.getStringExtra("deviceAddress") ?: ""

        // 포그라운드 서비스 시작 (알림창 띄우기)
        startForegroundService()

        // Launched after startForeground, so the notification is up before the blocking connects,
        // and onStartCommand returns at once.
        serviceScope.launch {
            startBridgeCommunication(userId, password, server, port, mountPoint, address)
        }

        return START_STICKY
    }

    /**
     * Creating a channel that already exists with the same id has no further effect, so this can
     * run on every start command.
     */
    private fun startForegroundService() {
        val channelId = "rtk_monitor_channel"
        val channel = NotificationChannel(channelId, "RTK Monitor", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("RTK 데이터 중계 중")
            .setContentText("실시간 오차 정보 및 보정 데이터를 처리 중입니다.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
        // Reusing id 1 means repeated starts replace one notification rather than adding more.
        startForeground(1, notification)
    }

    /**
     * Returns "0.000" for a null or empty field and strips a trailing checksum, e.g. "0.012*4A"
     * becomes "0.012", which matters for the last field of a sentence.
     */
    private fun cleanField(data: String?): String {
        if (data.isNullOrEmpty()) return "0.000"
        return if (data.contains("*")) data.substringBefore("*") else data
    }

    /**
     * Fields are read by index after splitting on commas: GGA index 6 is fix quality and 9 is
     * altitude, and GST indexes 6 to 8 are the latitude, longitude and altitude error figures. Any
     * exception leaves the status unchanged.
     */
    private fun parseNmea(line: String) {
        try {
            val parts = line.split(",")
            // A contains test rather than a talker check, so GPGGA, GNGGA and similar sentences
            // all match.
            if (line.contains("GGA")) {
                val quality = parts.getOrNull(6) ?: "0"
                val status = when (quality) {
                    "1" -> "Single"; "2" -> "DGPS"; "4" -> "RTK(Fixed)"; "5" -> "RTK(Float)"; else -> "Invalid"
                }
                val alt = cleanField(parts.getOrNull(9))
                _rtkStatusInfo.value = _rtkStatusInfo.value.copy(alt = alt, statText = status)
            } else if (line.contains("GST")) {
                val latErr = cleanField(parts.getOrNull(6)).toDoubleOrNull() ?: 0.0
                val lonErr = cleanField(parts.getOrNull(7)).toDoubleOrNull() ?: 0.0
                val verErr = cleanField(parts.getOrNull(8)).toDoubleOrNull() ?: 0.0
                // Combines the two horizontal figures, e.g. 0.012 and 0.016 give sqrt(0.000144 +
                // 0.000256) = 0.020.
                val hrms = sqrt(latErr * latErr + lonErr * lonErr)
                _rtkStatusInfo.value = _rtkStatusInfo.value.copy(
                    hrms = String.format("%.3f", hrms),
                    vrms = String.format("%.3f", verErr)
                )
            }
        } catch (e: Exception) {}
    }

    /**
     * XORs every character of the body and formats the result as two uppercase hex digits; callers
     * pass only the part between $ and *.
     */
    private fun calcChecksum(data: String): String {
        var sum = 0
        for (char in data) sum = sum xor char.code
        return String.format("%02X", sum)
    }

    private fun getGgaSentence(): String {
        val timeStamp = SimpleDateFormat("HHmmss.SS", Locale.KOREA).format(Date())
        // The position fields are fixed, so until the receiver sends its own GGA the caster always
        // gets this same position.
        val body = "GPGGA,$timeStamp,3723.2475,N,12712.2345,E,1,08,0.9,54.5,M,46.9,M,,"
        return "\$$body*${calcChecksum(body)}\r\n"
    }

    @SuppressLint("MissingPermission")
    private suspend fun startBridgeCommunication(
        userId: String,
        pass: String,
        host: String,
        port: Int,
        mount: String,
        address: String
    ) {
        // coroutineScope supplies isActive, so cancelling serviceScope ends the loop at the next
        // check or at delay(20).
        coroutineScope {
            try {
                // 1. 블루투스 연결 (외부 GNSS 장치)
                if (address.isNotEmpty()) {
                    _nmeaFlow.tryEmit("GPS 연결 중: $address")
                    val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val device = bluetoothManager.adapter.getRemoteDevice(address)
                    // connect() blocks until the device accepts; a failure throws into the catch
                    // block, and finally closes both sockets.
                    btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    btSocket?.connect()
                    _nmeaFlow.tryEmit("블루투스 연결 완료")
                }

                // 2. NTRIP 서버 연결
                _nmeaFlow.tryEmit("서버 접속 시도: $host:$port")
                ntripSocket = Socket()
                // Uses a 10-second connect timeout; an unreachable host throws into the catch
                // block.
                ntripSocket?.connect(InetSocketAddress(host, port), 10000)
                ntripSocket?.tcpNoDelay = true

                // The non-null assertions rely on the socket assigned just above.
                val ntripOut = ntripSocket!!.getOutputStream()
                val ntripIn = ntripSocket!!.getInputStream()
                val btOut = btSocket?.outputStream
                val btIn = btSocket?.inputStream

                // 3. Authorization 헤더 생성 및 NTRIP GET 요청 전송
                val auth = Base64.encodeToString("$userId:$pass".toByteArray(), Base64.NO_WRAP)
                // An HTTP/1.0 request with Basic credentials built from userId:pass, ended by a
                // blank line; the GGA written right after it gives the caster a starting position.
                val request = "GET /$mount HTTP/1.0\r\nUser-Agent: NTRIP EasyConnect\r\nAuthorization: Basic $auth\r\nConnection: keep-alive\r\n\r\n"

                ntripOut.write(request.toByteArray())
                ntripOut.write(getGgaSentence().toByteArray()) // 초기 GGA 위치 전달
                ntripOut.flush()

                val buffer = ByteArray(4096)
                val stringBuffer = StringBuilder()
                // The loop polls, checking available() before each read so neither read blocks,
                // and it sleeps 20 ms per pass.
                var lastGgaTime = System.currentTimeMillis()
                var headerRead = false
                var deviceGga: String? = null

                // 4. 수신 루프 (Bridge 역할)
                while (isActive) {
                    // 10초마다 GGA 위치 정보 갱신 전송
                    if (System.currentTimeMillis() - lastGgaTime > 10000) {
                        // Prefers the latest GGA from the receiver and falls back to the fixed
                        // sentence when none has arrived yet.
                        ntripOut.write((deviceGga ?: getGgaSentence()).toByteArray())
                        ntripOut.flush()
                        lastGgaTime = System.currentTimeMillis()
                    }

                    // NTRIP 보정 데이터 수신 (RTCM) -> 블루투스 장치로 전달
                    if (ntripIn.available() > 0) {
                        val read = ntripIn.read(buffer)
                        if (read > 0) {
                            // Only the first chunk is checked as a response header: at most 200
                            // bytes, cut at the blank line. Later chunks give an empty string, so
                            // correction bytes never reach the 401 test.
                            val response = if (headerRead) "" else String(buffer, 0, read.coerceAtMost(200)).substringBefore("\r\n\r\n")
                            headerRead = true
                            // 401 Unauthorized 에러 처리
                            if (response.contains("401") || response.contains("Unauthorized")) {
                                _nmeaFlow.tryEmit("에러: 인증 실패 (ID/PW 확인)")
                                break // 인증 실패 시 루프 종료
                            }
                            btOut?.write(buffer, 0, read)
                            btOut?.flush()
                            // Shows at most the first 16 bytes as spaced hex, e.g. "0A 1B 2C".
                            _rtcmFlow.tryEmit(buffer.sliceArray(0 until read.coerceAtMost(16)).joinToString(" ") { "%02X".format(it) })
                        }
                    }

                    // 블루투스 장치의 NMEA 수신 (GST/GGA) -> GGA는 NTRIP 서버로 전달
                    if (btIn != null && btIn.available() > 0) {
                        val read = btIn.read(buffer)
                        if (read > 0) {
                            // Reads can split sentences, so text accumulates and only complete
                            // lines ending in \n are taken, with the rest kept for the next read;
                            // trim removes the \r.
                            val nmeaChunk = String(buffer, 0, read)
                            stringBuffer.append(nmeaChunk)

                            while (stringBuffer.contains("\n")) {
                                val index = stringBuffer.indexOf("\n")
                                val line = stringBuffer.substring(0, index).trim()
                                stringBuffer.delete(0, index + 1)

                                if (line.startsWith("$")) {
                                    parseNmea(line)
                                    // GGA 문장 수신 시 서버로 즉시 전달
                                    if (line.contains("GGA")) {
                                        ntripOut.write("$line\r\n".toByteArray())
                                        // Kept with CRLF so the 10-second resend uses the same
                                        // framing.
                                        deviceGga = "$line\r\n"
                                        ntripOut.flush()
                                    }
                                    // 추출한 NMEA 문장을 Flow에 방출
                                    _nmeaFlow.tryEmit(line)
                                }
                            }
                        }
                    }
                    // This is the suspension point where cancellation takes effect.
                    delay(20)
                }
            } catch (e: Exception) {
                _nmeaFlow.tryEmit("에러: ${e.message}")
            } finally {
                // Runs after an error, after the authentication break, or on cancellation.
                ntripSocket?.close()
                btSocket?.close()
                _nmeaFlow.tryEmit("통신이 종료되었습니다.")
            }
        }
    }

    /**
     * Closing the sockets first interrupts any blocking connect or read in the bridge; cancelling
     * the scope then stops the coroutine.
     */
    override fun onDestroy() {
        ntripSocket?.close()
        btSocket?.close()
        serviceScope.cancel()
        super.onDestroy()
    }
}
