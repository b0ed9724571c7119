/*
 * The wizard's four screens as stateless composables. Each takes the current values plus
 * callbacks, and the caller owns both the state and the current step. Step 1 reports a group and a
 * device name. Step 2 turns the group into a Bluetooth address or an empty one. Step 3 edits the
 * NTRIP form for the chosen source and fires Connect. Step 4 shows the status and both logs and
 * fires End. Nothing here saves, parses or validates input.
 */
package com.example.easy_rtk_connect

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
private fun StepTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
fun Step1DeviceSelection(onDeviceSelected: (DeviceGroup, String) -> Unit) {
    Column {
        StepTitle("1단계: 수신기 선택")
        // Groups appear in declaration order, and each of a group's device names becomes its own
        // button that reports that group.
        DeviceGroup.entries.forEach { group ->
            Text(group.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            group.deviceNames.forEach { name ->
                OutlinedButton(onClick = { onDeviceSelected(group, name) }, modifier = Modifier.fillMaxWidth()) { Text(name) }
            }
        }
    }
}

/**
 * The lint check is silenced because bondedDevices and device.name need BLUETOOTH_CONNECT from API
 * 31 on, which MainActivity requests without waiting for the answer.
 */
@SuppressLint("MissingPermission")
@Composable
fun Step2BluetoothConnection(group: DeviceGroup?, onConnected: (String) -> Unit) {
    Column {
        StepTitle("2단계: 수신기 연결")
        // Any other group, null included, takes the no-receiver branch and reports an empty
        // address.
        if (group == DeviceGroup.BLUETOOTH) {
            val context = LocalContext.current
            // The paired list is read once while this step stays composed, so a device paired in
            // the meantime does not appear until the step is entered again.
            val devices = remember {
                // A missing BluetoothManager or adapter gives an empty list instead of an error.
                context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty().toList()
            }
            if (devices.isEmpty()) Text("페어링된 블루투스 장치가 없습니다.")
            devices.forEach { device ->
                OutlinedButton(onClick = { onConnected(device.address) }, modifier = Modifier.fillMaxWidth()) {
                    // A device whose name is null shows the text "null" above its address.
                    Text("${device.name}\n${device.address}")
                }
            }
        } else {
            Text("외부 수신기 없이 NTRIP 보정 데이터만 받습니다.")
            Button(onClick = { onConnected("") }) { Text("다음") }
        }
    }
}

@Composable
private fun NtripField(label: String, value: String, onValueChange: (String) -> Unit, secret: Boolean = false) {
    // With secret set, the characters are masked only on screen; onValueChange still receives the
    // plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun Step3NtripSettings(
    ngiiUserId: String, onNgiiUserIdChange: (String) -> Unit,
    rts1Mount: String, onRts1MountChange: (String) -> Unit,
    rts2Mount: String, onRts2MountChange: (String) -> Unit,
    rts3Mount: String, onRts3MountChange: (String) -> Unit,
    selectedRts: String, onSelectedRtsChange: (String) -> Unit,
    myGpsUser: String, onMyGpsUserChange: (String) -> Unit,
    myGpsPass: String, onMyGpsPassChange: (String) -> Unit,
    myGpsMount: String, onMyGpsMountChange: (String) -> Unit,
    manualHost: String, onManualHostChange: (String) -> Unit,
    manualPort: String, onManualPortChange: (String) -> Unit,
    manualUser: String, onManualUserChange: (String) -> Unit,
    manualPass: String, onManualPassChange: (String) -> Unit,
    manualMount: String, onManualMountChange: (String) -> Unit,
    onConnectRtk: () -> Unit
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        StepTitle("3단계: NTRIP 설정")
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // The chip labels are the exact strings stored in selectedRts and tested below. An
            // unknown value such as "RTS9" matches no chip and falls through to the NGII ID and
            // the RTS3 mount.
            listOf("RTS1", "RTS2", "RTS3", "MYGPS", "Manual").forEach {
                FilterChip(
                    selected = selectedRts == it,
                    onClick = { onSelectedRtsChange(it) },
                    label = { Text(it) },
                    modifier = Modifier.padding(end = 4.dp)
                )
            }
        }
        when (selectedRts) {
            "MYGPS" -> {
                NtripField("사용자 ID", myGpsUser, onMyGpsUserChange)
                NtripField("비밀번호", myGpsPass, onMyGpsPassChange, secret = true)
                NtripField("마운트포인트", myGpsMount, onMyGpsMountChange)
            }
            "Manual" -> {
                NtripField("서버 주소", manualHost, onManualHostChange)
                NtripField("포트", manualPort, onManualPortChange)
                NtripField("사용자 ID", manualUser, onManualUserChange)
                NtripField("비밀번호", manualPass, onManualPassChange, secret = true)
                NtripField("마운트포인트", manualMount, onManualMountChange)
            }
            else -> {
                // The three RTS sources share one NGII user ID and differ only in which mount
                // field they show.
                NtripField("국토지리정보원 사용자 ID", ngiiUserId, onNgiiUserIdChange)
                when (selectedRts) {
                    "RTS1" -> NtripField("마운트포인트", rts1Mount, onRts1MountChange)
                    "RTS2" -> NtripField("마운트포인트", rts2Mount, onRts2MountChange)
                    else -> NtripField("마운트포인트", rts3Mount, onRts3MountChange)
                }
            }
        }
        // No field is checked before onConnectRtk runs. A port of "abc", for example, is left for
        // the caller to handle.
        Button(onClick = onConnectRtk, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) { Text("연결") }
    }
}

@Composable
private fun LogBox(title: String, log: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
    Text(
        log,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp).verticalScroll(rememberScrollState())
    )
}

@Composable
fun Step4ConnectionStatus(info: RtkStatusInfo?, nmeaLogs: String, rtcmLogs: String, onEnd: () -> Unit) {
    // A null status, as before the service has reported, shows the RtkStatusInfo defaults.
    val status = info ?: RtkStatusInfo()
    Column {
        StepTitle("4단계: 연결 상태")
        Text("측위 상태: ${status.statText}")
        Text("고도: ${status.alt} m")
        Text("HRMS: ${status.hrms} m")
        Text("VRMS: ${status.vrms} m")
        LogBox("NMEA 로그", nmeaLogs)
        LogBox("RTCM 로그", rtcmLogs)
        Button(onClick = onEnd, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) { Text("종료") }
    }
}
