/*
 * Runs a four-step connection wizard by showing one step composable, chosen from a shared step
 * counter. All form and session state lives in MutableState objects owned by the caller, so values
 * outlive step changes. Step 1 records the device group and name, and step 2 records the Bluetooth
 * address. Step 3 saves the form to SharedPreferences and starts RtkService with extras built from
 * the selected source. Step 4 shows status and logs until the user ends the session. Steps change
 * only when a step's callback writes currentStep, and the recomposition that follows shows the new
 * step.
 */
package com.example.easy_rtk_connect

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: every parameter belongs to the caller, and writes made here recompose
 * any other UI that reads the same states. rtkInfo, nmeaLogs and rtcmLogs are only read here,
 * apart from the logs being cleared on end, so other code must fill them.
 */
internal class MainScreenStepContent(
    private val selectedGroup: MutableState<DeviceGroup?>,
    private val selectedDeviceName: MutableState<String>,
    private val currentStep: MutableIntState,
    private val selectedDeviceAddress: MutableState<String>,
    private val ngiiUserId: MutableState<String>,
    private val rts1Mount: MutableState<String>,
    private val rts2Mount: MutableState<String>,
    private val rts3Mount: MutableState<String>,
    private val selectedRts: MutableState<String>,
    private val myGpsUser: MutableState<String>,
    private val myGpsPass: MutableState<String>,
    private val myGpsMount: MutableState<String>,
    private val manualHost: MutableState<String>,
    private val manualPort: MutableState<String>,
    private val manualUser: MutableState<String>,
    private val manualPass: MutableState<String>,
    private val manualMount: MutableState<String>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val rtkInfo: MutableState<RtkStatusInfo?>,
    private val nmeaLogs: MutableState<String>,
    private val rtcmLogs: MutableState<String>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, e.g. stepContent()
     * inside another composable.
     */
    @Composable
    operator fun invoke() {
                    Column(
                        modifier = Modifier
                            .padding(16.dp)
                    ) {
                        // A step value outside 1..4 matches no branch, so the Column renders with
                        // no content.
                        when (currentStep.intValue) {
                            // The group and name are written before the step advances, so step 2
                            // already sees the chosen group on its first composition.
                            1 -> Step1DeviceSelection { group, name ->
                                selectedGroup.value = group
                                selectedDeviceName.value = name
                                currentStep.intValue = 2
                            }
                            // The group is passed as it stands and may be null if step 1 never set
                            // it.
                            2 -> Step2BluetoothConnection(
                                group = selectedGroup.value,
                                onConnected = {
                                    selectedDeviceAddress.value = it
                                    currentStep.intValue = 3
                                }
                            )
                            // Each field is passed as a value plus a setter, so edits go straight
                            // into the caller's states and are still there after leaving or
                            // returning to this step.
                            3 -> Step3NtripSettings(
                                ngiiUserId = ngiiUserId.value,
                                onNgiiUserIdChange = { ngiiUserId.value = it },
                                rts1Mount = rts1Mount.value,
                                onRts1MountChange = { rts1Mount.value = it },
                                rts2Mount = rts2Mount.value,
                                onRts2MountChange = { rts2Mount.value = it },
                                rts3Mount = rts3Mount.value,
                                onRts3MountChange = { rts3Mount.value = it },
                                selectedRts = selectedRts.value,
                                onSelectedRtsChange = { selectedRts.value = it },
                                myGpsUser = myGpsUser.value,
                                onMyGpsUserChange = { myGpsUser.value = it },
                                myGpsPass = myGpsPass.value,
                                onMyGpsPassChange = { myGpsPass.value = it },
                                myGpsMount = myGpsMount.value,
                                onMyGpsMountChange = { myGpsMount.value = it },
                                manualHost = manualHost.value, onManualHostChange = { manualHost.value = it },
                                manualPort = manualPort.value, onManualPortChange = { manualPort.value = it },
                                manualUser = manualUser.value, onManualUserChange = { manualUser.value = it },
                                manualPass = manualPass.value, onManualPassChange = { manualPass.value = it },
                                manualMount = manualMount.value, onManualMountChange = { manualMount.value = it },
                                onConnectRtk = {
                                    // 로그인 정보 저장
                                    prefs.edit().apply {
                                        // All source fields and the RTS choice are saved whichever
                                        // source is selected, so a later start can restore the
                                        // other sources' entries too.
                                        putString("last_ngii_user", ngiiUserId.value)
                                        putString("last_rts1_mount", rts1Mount.value)
                                        putString("last_rts2_mount", rts2Mount.value)
                                        putString("last_rts3_mount", rts3Mount.value)
                                        putString("last_mygps_user", myGpsUser.value)
                                        putString("last_mygps_pass", myGpsPass.value)
                                        putString("last_mygps_mount", myGpsMount.value)
                                        putString("last_manual_host", manualHost.value)
                                        putString("last_manual_port", manualPort.value)
                                        putString("last_manual_user", manualUser.value)
                                        putString("last_manual_pass", manualPass.value)
                                        putString("last_manual_mount", manualMount.value)
                                        putString("last_rts_choice", selectedRts.value)
                                        // apply() updates the in-memory preferences at once and
                                        // writes to disk in the background; the service start
                                        // below does not wait for the write.
                                        apply()
                                    }

                                    val intent = Intent(context, RtkService::class.java)

                                    when (selectedRts.value) {
                                        "MYGPS" -> {
                                            // For "MYGPS", server and port are fixed and only
                                            // user, password and mount point come from the form.
                                            intent.putExtra("userId", myGpsUser.value)
                                            intent.putExtra("password", myGpsPass.value)
                                            intent.putExtra("server", "kr.icecors.com")
                                            intent.putExtra("port", 8686)
                                            intent.putExtra("mountPoint", myGpsMount.value)
                                        }
                                        "Manual" -> {
                                            intent.putExtra("userId", manualUser.value)
                                            intent.putExtra("password", manualPass.value)
                                            intent.putExtra("server", manualHost.value)
                                            // toIntOrNull returns null for text that is not a
                                            // number, so a port of "" or "21a" falls back to 2101,
                                            // while "2102" is sent as 2102.
                                            intent.putExtra("port", manualPort.value.toIntOrNull() ?: 2101)
                                            intent.putExtra("mountPoint", manualMount.value)
                                        }
                                        else -> {
                                            // Every other selectedRts value, including an empty or
                                            // unknown one, takes this branch with a fixed
                                            // password. The inner whens send "RTS1" and "RTS3" to
                                            // their own server and mount field, and any other
                                            // value to the RTS2 pair; for example, "" connects
                                            // with rts2Mount.
                                            intent.putExtra("userId", ngiiUserId.value)
                                            intent.putExtra("password", "ngii")
                                            intent.putExtra("server", when(selectedRts.value) {
                                                "RTS1" -> "rts1.ngii.go.kr"
                                                "RTS3" -> "rts3.ngii.go.kr"
                                                else -> "rts2.ngii.go.kr"
                                            })
                                            // The port is the same for all three RTS servers; only
                                            // the server and mount point depend on the choice.
                                            intent.putExtra("port", 2101)
                                            intent.putExtra("mountPoint", when(selectedRts.value) {
                                                "RTS1" -> rts1Mount.value
                                                "RTS3" -> rts3Mount.value
                                                else -> rts2Mount.value
                                            })
                                        }
                                    }
                                    intent.putExtra("deviceAddress", selectedDeviceAddress.value)
                                    context.startForegroundService(intent)
                                    currentStep.intValue = 4
                                }
                            )
                            // Step 4 is shown as soon as startForegroundService returns, so info
                            // may still be null or hold the previous session's values. Ending
                            // stops the service and clears both logs but leaves rtkInfo, the
                            // device choice and the form fields as they are, so a new run through
                            // step 1 starts with those values already filled in.
                            4 -> Step4ConnectionStatus(
                                info = rtkInfo.value,
                                nmeaLogs = nmeaLogs.value,
                                rtcmLogs = rtcmLogs.value,
                                onEnd = {
                                    context.stopService(Intent(context, RtkService::class.java))
                                    nmeaLogs.value = ""
                                    rtcmLogs.value = ""
                                    currentStep.intValue = 1
                                }
                            )
                        }
                    }
    }
}
