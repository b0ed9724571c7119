/*
 * Runs RtkService end to end. The wizard presses Connect, AndroidHost serves the start, and the
 * caster and receiver stubs play both ends. The first test follows data through the bridge: the
 * request head and the first GGA go to the caster, the caster's bytes go to the receiver, and the
 * receiver's sentences go to the status screen and back to the caster. The other tests check the
 * error log for wrong credentials and for a run with no caster stub listening.
 */
package com.example.easy_rtk_connect

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** RtkService, started through MainActivity's Connect, against the caster and receiver stand-ins. */
@RunWith(AndroidJUnit4::class)
class RtkServiceTest {
    @get:Rule
    val wizard = createAndroidComposeRule<MainActivity>()
    private val host = AndroidHost()
    /**
     * The test fails if the condition is still false after ten seconds.
     */
    private fun waitFor(condition: () -> Boolean) = wizard.waitUntil(10_000, condition)

    private fun hasValidChecksum(line: String): Boolean {
        val body = line.substringAfter('$').substringBefore('*')
        // The checksum XORs every character between $ and * and compares the result, as two
        // upper-case hex digits, with the text after *. A body of "A", for example, gives "41".
        return "%02X".format(body.fold(0) { sum, c -> sum xor c.code }) == line.substringAfter('*')
    }

    @Test
    fun bridgesTheCasterAndTheReceiverAndShowsTheirStatus() {
        val receiver = GnssReceiverStub("Test GNSS", RECEIVER_ADDRESS)
        NtripCasterStub(2101, "VRS-RTCM32", "tester", "ngii", "401".toByteArray()).use { caster ->
            wizard.connectRts2("tester", receiver = true)
            host.serve()
            val notification = shadowOf(host.service!!.get()).lastForegroundNotification
            assertEquals("RTK 데이터 중계 중", notification.extras.getString("android.title"))

            waitFor { caster.nmeaLines.isNotEmpty() }
            val head = caster.requests.single()
            assertEquals("GET /VRS-RTCM32 HTTP/1.0", head[0])
            assertTrue("Authorization: Basic " + Base64.getEncoder().encodeToString("tester:ngii".toByteArray()) in head)
            assertTrue(caster.nmeaLines[0].startsWith("\$GPGGA,") && hasValidChecksum(caster.nmeaLines[0]))

            val header = "ICY 200 OK\r\n\r\n".toByteArray()
            // This waits for the header plus more than two 25-byte frames, each made of 3 header
            // bytes, 19 payload bytes and 3 CRC bytes.
            waitFor { receiver.receivedBytes().size > header.size + 2 * 25 }
            val received = receiver.receivedBytes()
            // The receiver must get exactly what the caster sent, in order: the header first, then
            // the RTCM bytes. copyOf trims the caster's record to the length that has arrived so
            // far.
            assertArrayEquals(header + caster.sentBytes().copyOf(received.size - header.size), received)
            // Every stub frame begins this way: 0xD3, the length 19 as 00 13, then 1005 split into
            // 1005 shr 4 = 0x3E and (1005 and 0xF) shl 4 = 0xD0.
            wizard.waitForText("D3 00 13 3E D0")

            // Each quality gets its own altitude, 5 followed by the quality and .125 (54.125 for
            // quality 4, for example), so every status update can be told apart.
            val ggaLines = listOf(1 to "Single", 2 to "DGPS", 4 to "RTK(Fixed)", 5 to "RTK(Float)", 6 to "Invalid")
                .map { (quality, status) ->
                    val line = receiver.sendGga(quality, "5$quality.125")
                    wizard.waitForText("측위 상태: $status")
                    wizard.waitForText("고도: 5$quality.125 m")
                    line
                }
            receiver.sendGst("0.600", "0.800", "1.250")
            // 1.000 matches sqrt(0.600² + 0.800²), and the expected VRMS equals the altitude error
            // as sent.
            wizard.waitForText("HRMS: 1.000 m")
            wizard.waitForText("VRMS: 1.250 m")
            wizard.waitForText(ggaLines.last())
            waitFor { caster.nmeaLines.containsAll(ggaLines) }
            // Ten seconds on, the receiver's GGA goes to the caster again, not the fixed start position.
            wizard.waitUntil(20_000) { caster.nmeaLines.size > ggaLines.size + 1 }
            // Only the first NMEA line may differ from the receiver's GGA lines.
            assertTrue(caster.nmeaLines.drop(1).all { it in ggaLines })
        }
    }

    @Test
    fun wrongCredentialsEndWithTheAuthenticationError() {
        NtripCasterStub(2101, "VRS-RTCM32", "tester", "ngii").use {
            wizard.connectRts2("intruder")
            host.serve()
            wizard.waitForText("통신이 종료되었습니다.")
        }
        val log = wizard.textOf("통신이 종료되었습니다.")
        // The authentication error must appear before the closing message, at an index from 0 up
        // to that message.
        assertTrue(log.indexOf("에러: 인증 실패 (ID/PW 확인)") in 0 until log.indexOf("통신이 종료되었습니다."))
    }

    @Test
    fun aCasterThatDoesNotAnswerGivesAnError() {
        wizard.connectRts2("tester")
        host.serve()
        wizard.waitForText("통신이 종료되었습니다.")
        val log = wizard.textOf("통신이 종료되었습니다.")
        assertTrue(log, log.contains("서버 접속 시도: rts2.ngii.go.kr:2101\n에러: "))
        assertFalse(log.contains("인증 실패"))
    }
}
