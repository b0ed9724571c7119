/*
 * Robolectric tests of MainActivity's wizard, driven through the Wizard helpers. AndroidHost
 * records the service start requests and runs RtkService only when a test calls serve. The tests
 * check the address that step 2 carries, the server, port and credentials each source maps to, and
 * that Connect saves every field under its last_ key. They also check that End stops the service,
 * clears the logs and keeps the form, and that a new launch is prefilled from the saved settings.
 */
package com.example.easy_rtk_connect

import android.content.Context
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val wizard = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Field initializers run before the rule launches MainActivity, so the permissions are already
     * granted at the first onCreate.
     */
    private val host = AndroidHost()

    /**
     * The five extras are compared as one list, so a mismatch reports all of them. A missing port
     * reads as -1.
     */
    private fun assertSource(user: String, password: String, server: String, port: Int, mount: String) {
        // The !! fails the test when Connect sent no start request.
        val intent = host.nextStartRequest()!!
        assertEquals(listOf(user, password, server, port, mount), listOf(
            intent.getStringExtra("userId"), intent.getStringExtra("password"), intent.getStringExtra("server"),
            intent.getIntExtra("port", -1), intent.getStringExtra("mountPoint")))
        wizard.onNodeWithText("4단계: 연결 상태").assertExists()
    }

    @Test
    fun step2CarriesThePairedReceiversAddressOrNone() {
        // Creating the stub pairs the receiver before step 2 reads the paired list.
        GnssReceiverStub("Test GNSS", RECEIVER_ADDRESS)
        wizard.click("RTK GNSS 수신기")
        wizard.onNodeWithText("Test GNSS", substring = true).assertExists()
        wizard.click(RECEIVER_ADDRESS, substring = true)
        wizard.connect()
        assertEquals(RECEIVER_ADDRESS, host.nextStartRequest()!!.getStringExtra("deviceAddress"))
        wizard.click("종료")
        // After End, a walk through steps 1 and 2 with no receiver must send an empty address, not
        // the earlier one.
        wizard.toStep3()
        wizard.connect()
        assertEquals("", host.nextStartRequest()!!.getStringExtra("deviceAddress"))
    }

    @Test
    fun connectSavesTheFormAndStartsTheChosenSource() {
        wizard.toStep3()
        wizard.click("RTS1")
        wizard.type("국토지리정보원 사용자 ID", "ngii-user")
        wizard.type("마운트포인트", "RTS1-MOUNT")
        wizard.connect()
        // The password "ngii", the server and the port come from the app. The user typed only the
        // ID and the mount.
        assertSource("ngii-user", "ngii", "rts1.ngii.go.kr", 2101, "RTS1-MOUNT")
        wizard.click("종료")

        wizard.toStep3()
        wizard.click("MYGPS")
        wizard.type("사용자 ID", "gps-user")
        wizard.type("비밀번호", "gps-pass")
        wizard.type("마운트포인트", "GPS-MOUNT")
        wizard.connect()
        assertSource("gps-user", "gps-pass", "kr.icecors.com", 8686, "GPS-MOUNT")
        wizard.click("종료")

        wizard.toStep3()
        wizard.click("Manual")
        wizard.type("서버 주소", "caster.example")
        wizard.type("포트", "abc")
        wizard.type("사용자 ID", "manual-user")
        wizard.type("비밀번호", "manual-pass")
        wizard.type("마운트포인트", "MANUAL-MOUNT")
        wizard.connect()
        // The port "abc" is sent as 2101 but saved as typed, as the preference check below shows.
        assertSource("manual-user", "manual-pass", "caster.example", 2101, "MANUAL-MOUNT")

        val prefs = app.getSharedPreferences("rtk_settings", Context.MODE_PRIVATE)
        // Only the RTS1 mount was typed, so the RTS2 and RTS3 mounts keep their VRS-RTCM32
        // default, and rts_choice holds the last chip pressed.
        assertEquals(
            listOf("ngii-user", "RTS1-MOUNT", "VRS-RTCM32", "VRS-RTCM32", "gps-user", "gps-pass", "GPS-MOUNT",
                "caster.example", "abc", "manual-user", "manual-pass", "MANUAL-MOUNT", "Manual"),
            listOf("ngii_user", "rts1_mount", "rts2_mount", "rts3_mount", "mygps_user", "mygps_pass", "mygps_mount",
                "manual_host", "manual_port", "manual_user", "manual_pass", "manual_mount", "rts_choice")
                .map { prefs.getString("last_$it", null) })
    }

    @Test
    fun endStopsTheServiceClearsTheLogsKeepsTheFormAndTheNextStartBindsAgain() {
        val receiver = GnssReceiverStub("Test GNSS", RECEIVER_ADDRESS)
        NtripCasterStub(2101, "VRS-RTCM32", "tester", "ngii").use {
            wizard.connectRts2("tester", receiver = true)
            // This serve carries out Connect's start, so RtkService really runs against both
            // stubs.
            host.serve()
            wizard.waitForText("GPS 연결 중")
            wizard.waitForText("49 43 59")
            wizard.click("종료")
            // The second serve carries out the stop that End asked for and reports the dead
            // binding to the activity.
            host.serve()
        }
        assertNull(host.service)
        assertFalse(receiver.socket.isConnected)
        wizard.onNodeWithText("1단계: 수신기 선택").assertExists()

        wizard.toStep3(receiver = true)
        wizard.field("국토지리정보원 사용자 ID").assertTextContains("tester")
        wizard.connect()
        // Right after Connect, before serve starts the new service, the old log lines must already
        // be gone.
        wizard.onNodeWithText("GPS 연결 중", substring = true).assertDoesNotExist()
        wizard.onNodeWithText("49 43 59", substring = true).assertDoesNotExist()
        host.serve()
        // The new service reaches the screen only because onBindingDied bound the connection
        // again.
        wizard.waitForText("GPS 연결 중")
    }

    @Test
    fun aNewLaunchIsPrefilledFromTheSavedSettings() {
        app.getSharedPreferences("rtk_settings", Context.MODE_PRIVATE).edit()
            .putString("last_rts_choice", "Manual")
            .putString("last_manual_host", "saved.host")
            .putString("last_manual_port", "2102")
            .putString("last_manual_user", "saved-user")
            .putString("last_manual_mount", "SAVED-MOUNT")
            .putString("last_ngii_user", "saved-ngii")
            .putString("last_rts3_mount", "SAVED-RTS3")
            .commit()
        // Recreating the activity runs onCreate again, which reads the preferences written above.
        wizard.activityRule.scenario.recreate()
        wizard.toStep3()
        // The Manual form shows first because the saved choice is Manual.
        wizard.field("서버 주소").assertTextContains("saved.host")
        wizard.field("포트").assertTextContains("2102")
        wizard.field("사용자 ID").assertTextContains("saved-user")
        wizard.field("마운트포인트").assertTextContains("SAVED-MOUNT")
        wizard.click("RTS3")
        wizard.field("국토지리정보원 사용자 ID").assertTextContains("saved-ngii")
        wizard.field("마운트포인트").assertTextContains("SAVED-RTS3")
    }
}
