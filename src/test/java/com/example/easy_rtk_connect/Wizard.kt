/*
 * Helpers that drive MainActivity's wizard by its visible texts: clicks by text, fields found by
 * label, typing that replaces a field's text, polling waits, and walks through steps 1 to 3. They
 * depend on the screens' exact strings, so changing a label breaks every test that uses it.
 */
package com.example.easy_rtk_connect

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule

// Drives MainActivity's wizard as a user does, for the tests.
typealias Wizard = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

const val RECEIVER_ADDRESS = "00:11:22:AA:BB:CC"

fun Wizard.click(text: String, substring: Boolean = false) = onNodeWithText(text, substring).performClick()

/**
 * Only editable nodes carry a set-text action, so a button with the same text never matches.
 */
fun Wizard.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/**
 * The field's text is replaced, not appended to, so a prefilled saved value is overwritten.
 */
fun Wizard.type(label: String, text: String) = field(label).performTextReplacement(text)

/**
 * The match is by substring, and the test fails after ten seconds.
 */
fun Wizard.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The whole text of the node that shows [text], such as a log. */
fun Wizard.textOf(text: String) =
    onNodeWithText(text, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

/** Presses step 3's Connect button, below the form. */
fun Wizard.connect() = onNodeWithText("연결").performScrollTo().performClick()

/** Walks steps 1 and 2, with the paired receiver when [receiver] is set, else with no receiver. */
fun Wizard.toStep3(receiver: Boolean = false) {
    if (receiver) {
        click("RTK GNSS 수신기")
        // This needs a GnssReceiverStub to be paired already, since step 2 shows its address under
        // its name.
        click(RECEIVER_ADDRESS, substring = true)
    } else {
        click("보정 데이터만 중계")
        click("다음")
    }
}

/** Connects through RTS2 with [user] as the NGII user id. */
fun Wizard.connectRts2(user: String, receiver: Boolean = false) {
    toStep3(receiver)
    click("RTS2")
    type("국토지리정보원 사용자 ID", user)
    // VRS-RTCM32 is the mount that the caster stubs in these tests serve.
    type("마운트포인트", "VRS-RTCM32")
    connect()
}
